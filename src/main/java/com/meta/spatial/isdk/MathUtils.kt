package com.meta.spatial.isdk

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

internal object MathUtils {

  fun standardToLinearFloat(standardFloat: Float): Float {
    // sRGB decoding uses a linear segment near black and a power curve above it. Example: 0.5
    // becomes ((0.5 + 0.055) / 1.055)^2.4, about 0.214.
    if (standardFloat <= 0.04045f) {
      return standardFloat / 12.92f
    }
    return ((standardFloat + 0.055f) / 1.055f).toDouble().pow(2.4f.toDouble()).toFloat()
  }

  /** Converts an RGBA vector from sRGB (gamma) to linear RGB. Alpha is left untouched. */
  fun standardToLinearRGBA(standardRGBA: Vector4): Vector4 {
    return Vector4(
        standardToLinearFloat(standardRGBA.x),
        standardToLinearFloat(standardRGBA.y),
        standardToLinearFloat(standardRGBA.z),
        standardRGBA.w,
    )
  }

  /** Linear interpolation between two floats. */
  fun lerp(start: Float, end: Float, fraction: Float): Float {
    return start + fraction * (end - start)
  }

  /**
   * Resize-related mathematical utility functions.
   *
   * These functions handle the mathematical computations for 3D panel resize operations.
   */
  object Resize {

    /**
     * Smallest per-call change in calculateLazyDimension, in meters, so smoothing reaches the
     * target in finite steps.
     */
    private const val MINIMUM_STEP_SIZE_METERS = 0.001f

    /**
     * Projects a ray onto a plane and returns the world-space intersection point.
     *
     * @param rayOrigin The origin of the ray in world space.
     * @param rayDirection The (assumed unit length) direction of the ray in world space.
     * @param planePoint A point that lies on the plane, in world space.
     * @param planeNormal The (assumed unit length) normal of the plane, in world space.
     * @return The intersection point in world space, or null if there is no intersection.
     */
    fun projectRayOntoPlane(
        rayOrigin: Vector3,
        rayDirection: Vector3,
        planePoint: Vector3,
        planeNormal: Vector3,
    ): Vector3? {
      val dotProd =
          rayDirection.x * planeNormal.x +
              rayDirection.y * planeNormal.y +
              rayDirection.z * planeNormal.z

      // A ray nearly parallel to the plane gives no usable hit, and dividing by a tiny dot product
      // would explode.
      if (abs(dotProd) < 0.0001f) {
        return null
      }

      val pointToOrigin =
          Vector3(planePoint.x - rayOrigin.x, planePoint.y - rayOrigin.y, planePoint.z - rayOrigin.z)

      // Distance along the ray in units of rayDirection; it equals world distance only for a
      // unit-length direction.
      val distance =
          (pointToOrigin.x * planeNormal.x +
              pointToOrigin.y * planeNormal.y +
              pointToOrigin.z * planeNormal.z) / dotProd

      // A negative distance puts the plane behind the ray origin.
      if (distance < 0f) {
        return null
      }

      val displacement =
          Vector3(
              rayDirection.x * distance,
              rayDirection.y * distance,
              rayDirection.z * distance,
          )

      return Vector3(
          rayOrigin.x + displacement.x,
          rayOrigin.y + displacement.y,
          rayOrigin.z + displacement.z,
      )
    }

    /** Calculates target dimensions based on ray movement and resize parameters. */
    fun calculateTargetDimensions(
        localDelta: Vector3,
        corner: HandleSegmentType,
        sensitivity: Float,
        baseDimensions: Vector2,
        startScale: Vector3,
        preserveAspectRatio: Boolean,
    ): Vector2 {
      // Left corners grow when moved toward -x and bottom corners toward -y. Any other segment
      // gives zero delta, so the start size is returned.
      val deltaFromStart =
          when (corner) {
            HandleSegmentType.RESIZE_CORNER_TOP_LEFT ->
                Pair(-localDelta.x * sensitivity, localDelta.y * sensitivity)
            HandleSegmentType.RESIZE_CORNER_TOP_RIGHT ->
                Pair(localDelta.x * sensitivity, localDelta.y * sensitivity)
            HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT ->
                Pair(-localDelta.x * sensitivity, -localDelta.y * sensitivity)
            HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT ->
                Pair(localDelta.x * sensitivity, -localDelta.y * sensitivity)
            else -> Pair(0f, 0f)
          }

      val dx = deltaFromStart.first
      val dy = deltaFromStart.second

      val startWidth = baseDimensions.x * startScale.x
      val startHeight = baseDimensions.y * startScale.y

      if (preserveAspectRatio) {
        // The summed delta is split in proportion to the base aspect ratio. Example: base 2x1
        // gives shares 2/3 and 1/3, so dx 0.3, dy 0 adds 0.2 to width and 0.1 to height.
        val avgCornerDelta = dx + dy
        val aspectRatio = baseDimensions.x / baseDimensions.y
        val xShare = aspectRatio / (1f + aspectRatio)
        val yShare = 1f / (1f + aspectRatio)

        return Vector2(startWidth + avgCornerDelta * xShare, startHeight + avgCornerDelta * yShare)
      }

      return Vector2(startWidth + dx, startHeight + dy)
    }

    /** Clamps target dimensions to respect minimum and maximum bounds. */
    fun clampDimensionsToBounds(
        targetDimensions: Vector2,
        minDimensions: Vector2,
        maxDimensions: Vector2,
        aspectRatio: Float?,
        baseDimensions: Vector2,
    ): Vector2 {
      val clampedWidth = minDimensions.x
      val clampedWidthMax = maxDimensions.x
      val clampedHeight = minDimensions.y
      val clampedHeightMax = maxDimensions.y
      val result: Vector2 =
          if (aspectRatio != null) {
            // A non-null aspectRatio switches to one uniform scale relative to baseDimensions.
            // Example: base 2x1, target 3x1 gives scales 1.5 and 1, averaged to 1.25, so 2.5x1.25.
            val scaleFromWidth = targetDimensions.x / baseDimensions.x
            val scaleFromHeight = targetDimensions.y / baseDimensions.y
            val avgScale = (scaleFromWidth + scaleFromHeight) / 2f

            // minScale and maxScale are the tightest per-axis limits; if they conflict, minScale
            // wins because it is applied last.
            val minScale = max(clampedWidth / baseDimensions.x, clampedHeight / baseDimensions.y)
            val maxScale =
                min(clampedWidthMax / baseDimensions.x, clampedHeightMax / baseDimensions.y)
            val uniformScale = max(minScale, min(maxScale, avgScale))

            Vector2(baseDimensions.x * uniformScale, baseDimensions.y * uniformScale)
          } else {
            Vector2(
                max(clampedWidth, min(clampedWidthMax, targetDimensions.x)),
                max(clampedHeight, min(clampedHeightMax, targetDimensions.y)),
            )
          }

      return result
    }

    /** Applies smoothing (lerp) to reduce jitter in dimension changes. */
    fun applySmoothingToDimensions(
        targetDimensions: Vector2,
        currentSmoothedDimensions: Vector2,
        deltaTimeSeconds: Float,
        decayCoefficient: Float,
    ): Vector2 {
      // Exponential decay keeps smoothing independent of frame rate. Example: coefficient 10 and
      // 0.016 s give 1 - e^-0.16, about 0.148.
      val lerpFactor = 1f - exp((-decayCoefficient * deltaTimeSeconds).toDouble()).toFloat()
      val smoothedDimensionX =
          calculateLazyDimension(targetDimensions.x, currentSmoothedDimensions.x, lerpFactor)
      val smoothedDimensionY =
          calculateLazyDimension(targetDimensions.y, currentSmoothedDimensions.y, lerpFactor)
      return Vector2(smoothedDimensionX, smoothedDimensionY)
    }

    /** Helper function for `applySmoothingToDimensions`. */
    private fun calculateLazyDimension(
        targetVal: Float,
        currentVal: Float,
        smoothingFactor: Float,
    ): Float {
      // Example: delta 0.0005 m with factor 0.1 gives 0.00005, raised to 0.001, which meets or
      // exceeds delta, so the target is returned.
      val delta = targetVal - currentVal
      var smoothingOffset = smoothingFactor * delta

      // If there's an effective difference, and we didn't reach the target,
      // at least move a full millimeter.
      if (smoothingOffset < 0 && smoothingOffset > -MINIMUM_STEP_SIZE_METERS) {
        smoothingOffset = -MINIMUM_STEP_SIZE_METERS
      }

      // If there's an effective difference, and we didn't reach the target,
      // at least move a full millimeter.
      if (smoothingOffset > 0 && smoothingOffset < MINIMUM_STEP_SIZE_METERS) {
        smoothingOffset = MINIMUM_STEP_SIZE_METERS
      }

      // If there's no effective difference, don't do anything.
      if (smoothingOffset == 0f) {
        return targetVal
      }

      return if (abs(smoothingOffset) >= abs(delta)) {
        // Don't overshoot the target.
        targetVal
      } else {
        currentVal + smoothingOffset
      }
    }

    /** Calculates the scale from the updated dimensions. */
    fun calculateScaleFromDimensions(
        smoothedDimensions: Vector2,
        baseDimensions: Vector2,
        startScaleZ: Float,
        preserveAspectRatio: Boolean,
    ): Vector3 {
      // Scale is relative to baseDimensions; z keeps startScaleZ, so resizing never changes depth.
      val xScale = smoothedDimensions.x / baseDimensions.x
      val yScale = smoothedDimensions.y / baseDimensions.y

      if (preserveAspectRatio) {
        val uniformScale = (xScale + yScale) / 2f
        return Vector3(uniformScale, uniformScale, startScaleZ)
      } else {
        return Vector3(xScale, yScale, startScaleZ)
      }
    }
  }
}
