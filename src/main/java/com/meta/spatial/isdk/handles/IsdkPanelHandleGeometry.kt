package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.isdk.HandleSegmentType

/**
 * Computes each handle segment's size and offset in panel-local space from a PanelConfig. The
 * results are always offsets from the bounding rectangle's center, which carries the local offset,
 * the outset shift and z.
 */
object IsdkPanelHandleGeometry {
  fun calculateGeometryForSegments(
      segmentTypes: Set<HandleSegmentType>,
      config: PanelConfig,
  ): Map<HandleSegmentType, SegmentGeometry> {
    // An empty request returns an empty map without computing the bounding rectangle.
    if (segmentTypes.isEmpty()) return emptyMap()

    // Calculate bounding rectangle using the config
    val boundingRect = calculateBoundingRect(config)

    // Edge thickness and outset, scaled by the panel scale factor
    val thicknessP = config.scaleFactor.x * 0.0025f
    // Bar thickness and gap both follow the scale factor. With scaleFactor (1, 1), bars are 0.0025
    // thick and sit 0.02 outside the bounding rectangle.
    val thicknessH = config.scaleFactor.y * 0.0025f
    val offsetXScaled = config.scaleFactor.x * 0.02f
    val offsetYScaled = config.scaleFactor.y * 0.02f

    val geometries = mutableMapOf<HandleSegmentType, SegmentGeometry>()

    // Every requested type gets exactly one entry. Types matching no branch get a default
    // SegmentGeometry rather than being dropped.
    segmentTypes.forEach { segmentType ->
      val geometry =
          when {
            // Branches are tested in order, so a type that matched more than one predicate would
            // be treated as a grab edge first.
            segmentType.isGrabEdge() -> {
              // Grab Edges: Full coordinate calculation
              SegmentGeometry(
                  size = calculateEdgeSize(segmentType, boundingRect, thicknessP, thicknessH),
                  offset =
                      calculateEdgeOffset(
                          segmentType,
                          boundingRect,
                          thicknessP * 0.5f,
                          thicknessH * 0.5f,
                          offsetXScaled,
                          offsetYScaled,
                      ),
              )
            }
            segmentType.isGrabCorner() -> {
              // Grab Corners: Size with directional signs + corner positioning
              SegmentGeometry(
                  size = calculateCornerSize(segmentType, config.scaleFactor),
                  offset = calculateCornerOffset(segmentType, boundingRect),
              )
            }
            segmentType.isResizeCorner() -> {
              // Resize Corners: Size with directional signs + positioning with inset
              SegmentGeometry(
                  size = calculateCornerSize(segmentType, config.scaleFactor),
                  offset = calculateResizeCornerOffset(segmentType, boundingRect, config.scaleFactor),
              )
            }
            else -> {
              // Default case for Unknown or invalid segments
              SegmentGeometry()
            }
          }
      geometries[segmentType] = geometry
    }

    return geometries
  }

  /**
   * Calculate bounding rectangle encompassing panel and outset areas. This includes the actual panel
   * dimensions plus the outset/grab zone for user interaction.
   */
  private fun calculateBoundingRect(config: PanelConfig): BoundingRect {
    // Panel size before outsets is panelScale times dimensions, per axis.
    val baseDims = Vector2(
        config.panelScale.x * config.dimensions.x,
        config.panelScale.y * config.dimensions.y,
    )
    
    // The x and z outsets are scaled by scaleFactor.x, and the y and w outsets by scaleFactor.y.
    val outset =
        Vector4(
            config.outset.x * config.scaleFactor.x,
            config.outset.y * config.scaleFactor.y,
            config.outset.z * config.scaleFactor.x,
            config.outset.w * config.scaleFactor.y,
        )
    
    // Uneven outsets move the center toward the larger side. For example, x = 0.1 and z = 0.3 at
    // scale 1 shift origin.x by +0.1 and widen the rectangle by 0.4. The z value is the negated
    // zOffset.
    val origin =
        Vector3(
            config.localOffset.x + (outset.z - outset.x) / 2f,
            config.localOffset.y + (outset.y - outset.w) / 2f,
            -config.zOffset,
        )
    
    val dimensions =
        Vector2(
            baseDims.x + outset.x + outset.z,
            baseDims.y + outset.y + outset.w,
        )
    
    return BoundingRect(origin, dimensions)
  }

  /**
   * Calculate the size of an edge
   * @param segmentType The specific edges of the grabbar (top, bottom, left, right)
   */
  private fun calculateEdgeSize(
      segmentType: HandleSegmentType,
      bounds: BoundingRect,
      thicknessP: Float,
      thicknessH: Float,
  ): Vector2 =
      when (segmentType) {
        // Edge bars span the full bounding width or height, including outsets. Only their
        // thickness comes from the scale factor.
        HandleSegmentType.FRONT_FACE_TOP,
        HandleSegmentType.FRONT_FACE_BOTTOM -> // horizontal edges (Top and Bottom)
            Vector2(bounds.dimensions.x, thicknessH)
        HandleSegmentType.FRONT_FACE_LEFT,
        HandleSegmentType.FRONT_FACE_RIGHT -> // vertical edges (Left and Right)
        Vector2(thicknessP, bounds.dimensions.y)
        else -> Vector2(0f, 0f)
      }

  /**
   * Calculate the offset for an edge
   * @param segmentType The specific edges of the grabbar (top, bottom, left, right)
   * @param bounds The bounding rectangle encompassing the grabbar
   */
  private fun calculateEdgeOffset(
      segmentType: HandleSegmentType,
      bounds: BoundingRect,
      halfThicknessP: Float,
      halfThicknessH: Float,
      offsetXScaled: Float,
      offsetYScaled: Float,
  ): Vector3 {
    // Half extents of the bounding rectangle. Edges and corners are placed relative to these.
    val hP = bounds.dimensions.x * 0.5f
    val hH = bounds.dimensions.y * 0.5f
    val offset =
        when (segmentType) {
          // The bar center sits half its thickness plus the scaled gap beyond the rectangle edge,
          // so its inner face stays offsetYScaled clear. With height 1 and scale 1, the top bar is
          // at y = 0.5 + 0.00125 + 0.02 = 0.52125.
          HandleSegmentType.FRONT_FACE_TOP ->
              Vector3(0f, hH + halfThicknessH + offsetYScaled, 0f)
          HandleSegmentType.FRONT_FACE_BOTTOM ->
              Vector3(0f, -(hH + halfThicknessH + offsetYScaled), 0f)
          HandleSegmentType.FRONT_FACE_LEFT ->
              Vector3(-(hP + halfThicknessP + offsetXScaled), 0f, 0f)
          HandleSegmentType.FRONT_FACE_RIGHT ->
              Vector3(hP + halfThicknessP + offsetXScaled, 0f, 0f)
          else -> Vector3(0f, 0f, 0f)
        }
    // Adding the origin places the offset relative to the outset-shifted center, not the panel's
    // own center.
    return Vector3(bounds.origin.x + offset.x, bounds.origin.y + offset.y, bounds.origin.z + offset.z)
  }

  /**
   * Calculate the direction corrected size of a corner Corner Size = Base Size * (direction x
   * component, direction y component)
   *
   * @param segmentType The specific corners of the grabbar (top left, top right, bottom right,
   *   bottom left) A corner is made by combining two perpendicular edges. These signs control which
   *   direction the corner "faces"
   * @param baseScale The base size of a rectangular corner
   */
  private fun calculateCornerSize(
      segmentType: HandleSegmentType,
      baseScale: Vector2,
  ): Vector2 =
      when (segmentType) {
        // Corner size is the scale factor itself, not derived from the bounds. The signs mirror
        // one shape into each corner, with top-right unflipped.
        HandleSegmentType.CORNER_TOP_LEFT,
        HandleSegmentType.RESIZE_CORNER_TOP_LEFT -> baseScale * Vector2(-1f, 1f)
        HandleSegmentType.CORNER_TOP_RIGHT,
        HandleSegmentType.RESIZE_CORNER_TOP_RIGHT -> baseScale * Vector2(1f, 1f)
        HandleSegmentType.CORNER_BOTTOM_RIGHT,
        HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT -> baseScale * Vector2(1f, -1f)
        HandleSegmentType.CORNER_BOTTOM_LEFT,
        HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT -> baseScale * Vector2(-1f, -1f)
        else -> Vector2(0f, 0f)
      }

  /**
   * Calculate the offset for a corner Positions a corner at the corresponding corner position of
   * the rectangle
   *
   * @param segmentType The specific corners of the grabbar (top left, top right, bottom right,
   *   bottom left)
   * @param bounds The bounding rectangle encompassing the grab bar
   */
  private fun calculateCornerOffset(
      segmentType: HandleSegmentType,
      bounds: BoundingRect,
  ): Vector3 {
    val hP = bounds.dimensions.x * 0.5f
    val hH = bounds.dimensions.y * 0.5f
    val offset =
        when (segmentType) {
          // Grab corners sit exactly on the rectangle corners, with none of the gap applied to
          // edges.
          HandleSegmentType.CORNER_TOP_LEFT -> Vector3(-hP, hH, 0f)
          HandleSegmentType.CORNER_TOP_RIGHT -> Vector3(hP, hH, 0f)
          HandleSegmentType.CORNER_BOTTOM_RIGHT -> Vector3(hP, -hH, 0f)
          HandleSegmentType.CORNER_BOTTOM_LEFT -> Vector3(-hP, -hH, 0f)
          else -> Vector3(0f, 0f, 0f)
        }
    return Vector3(bounds.origin.x + offset.x, bounds.origin.y + offset.y, bounds.origin.z + offset.z)
  }

  /**
   * Calculate the offset for a resize corner with inset Positions a resize corner at the corresponding
   * corner position of the rectangle with a small inset
   *
   * @param segmentType The specific resize corners of the grabbar (top left, top right, bottom right,
   *   bottom left)
   * @param bounds The bounding rectangle encompassing the grab bar
   * @param scale The base scale of the grab bar system
   */
  private fun calculateResizeCornerOffset(
      segmentType: HandleSegmentType,
      bounds: BoundingRect,
      scale: Vector2,
  ): Vector3 {
    val hP = bounds.dimensions.x * 0.5f
    val hH = bounds.dimensions.y * 0.5f
    // Resize corners are pulled toward the center by 0.015 times scale. With scale (1, 1) and
    // width 2, the top-right x is 1 - 0.015 = 0.985.
    val inset = Vector2(scale.x * 0.015f, scale.y * 0.015f)
    val offset =
        when (segmentType) {
          HandleSegmentType.RESIZE_CORNER_TOP_LEFT -> Vector3(-hP + inset.x, hH - inset.y, 0f)
          HandleSegmentType.RESIZE_CORNER_TOP_RIGHT -> Vector3(hP - inset.x, hH - inset.y, 0f)
          HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT -> Vector3(hP - inset.x, -hH + inset.y, 0f)
          HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT -> Vector3(-hP + inset.x, -hH + inset.y, 0f)
          else -> Vector3(0f, 0f, 0f)
        }
    return Vector3(bounds.origin.x + offset.x, bounds.origin.y + offset.y, bounds.origin.z + offset.z)
  }
}
