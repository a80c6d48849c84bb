package com.meta.spatial.toolkit.stereocanvas.internal

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.Scene
import com.meta.spatial.toolkit.StereoCanvasLayout
import com.meta.spatial.toolkit.StereoCanvasPanelScope
import com.meta.spatial.toolkit.getAbsoluteTransform

/**
 * Default [StereoCanvasPanelScope] implementation used by [StereoCanvasSurfaceLayer].
 *
 * Stereo drawing pixel-shifts the shared per-eye coordinate space toward/away from each eye to
 * produce horizontal binocular disparity.
 *
 * Coordinate model assumptions:
 * - The per-eye viewport layout (Mono, Side-By-Side or Top-Bottom) is described by
 *   [StereoCanvasViewportInfo].
 *
 * Depth model:
 * - Depth is measured **from the panel** (positive toward the viewer, negative away).
 * - When drawing at depth offset [depthOffsetMeters] we compute a signed disparity (px) using the
 *   similar-triangles approximation:
 *   - `disparityPx = ipd * depthMeters * pxPerMeter / (panelDistanceMeters - depthMeters)`
 */
internal class StereoCanvasPanelScopeImpl(
    /** The Surface-backed Canvas already locked for drawing. Must not be retained after draw. */
    private val canvas: Canvas,
    private val viewport: StereoCanvasViewportInfo,
    scene: Scene,
    entity: Entity,
    override val panelWidthMeters: Float,
) : StereoCanvasPanelScope {
  override val layout = viewport.layout
  override val perEyeWidthPx = viewport.perEyeWidthPx
  override val perEyeHeightPx = viewport.perEyeHeightPx

  /** Distance to the panel (meters), derived from head pose and panel world position. */
  override val panelDistanceMeters =
      scene.getViewerPose().t.distanceTo(getAbsoluteTransform(entity).t)

  /** IPD from the scene's eye offsets (meters), falling back to a default when not positive. */
  override val ipdMeters: Float =
      run {
        val offsets = scene.getEyeOffsets()
        // IPD is the right eye x minus the left eye x, e.g. -0.032 and 0.032 give 0.064 m. Equal
        // or swapped offsets give zero or less and use the fallback.
        val ipd = offsets.second.x - offsets.first.x
        if (ipd > 0f) ipd else StereoCanvasPanelScope.defaultStereoFallbackIpdMeters
      }

  /** Clears the entire surface to transparent and optionally fills with a base color. */
  override fun clear(color: Int) {
    // CLEAR replaces pixels, alpha included. A plain drawColor(TRANSPARENT) blends over the old
    // frame and would leave it visible.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    // Filling with transparent over a cleared surface would change nothing, so the second pass is
    // skipped.
    if (color != Color.TRANSPARENT) {
      canvas.drawColor(color)
    }
  }

  /**
   * Draws the same 2D content into the left and right eye viewports without applying disparity.
   *
   * This is suitable for UI elements that should preserve their native baked parallax (or for
   * non-stereo surfaces resampled into SBS/TB UV rects).
   */
  override fun drawFlat(draw: (Canvas) -> Unit) {
    drawToEye(viewport.leftEyeRect, shiftXPx = 0f, draw)
    // In Mono the right rect equals the left one, so drawing it again would blend the same content
    // twice over the same pixels.
    if (viewport.layout != StereoCanvasLayout.Mono) {
      drawToEye(viewport.rightEyeRect, shiftXPx = 0f, draw)
    }
  }

  /**
   * Draws the same 2D content into left/right eye viewports with a panel-relative [depthOffsetMeters].
   *
   * The disparity is derived from the panel distance and IPD.
   */
  override fun drawStereo(
      depthOffsetMeters: Float,
      draw: (Canvas) -> Unit,
  ) {
    // E.g. IPD 0.064 m, per-eye width 1000 px, panel width 1 m (1000 px/m), panel 1.0 m away,
    // depth 0.1 m: 0.064 * 0.1 * 1000 / 0.9 ≈ 7.1 px. A negative depth gives a negative disparity.
    drawStereoRaw(disparityPx = computeDisparityPx(depthOffsetMeters), draw = draw)
  }

  /**
   * Draws the same 2D content into the stereo eye viewports with an explicit signed [disparityPx].
   *
   * - positive disparity moves content "in front"
   * - negative disparity moves content "behind"
   */
  override fun drawStereoRaw(
      disparityPx: Float,
      draw: (Canvas) -> Unit,
  ) {
    // A single view cannot show disparity, and shifting it would only move the content, so it is
    // drawn once unshifted.
    if (viewport.layout == StereoCanvasLayout.Mono) {
      drawToEye(viewport.leftEyeRect, shiftXPx = 0f, draw)
      return
    }
    // Disparity is split evenly, e.g. 10 px moves the left eye +5 and the right eye -5. The
    // content's midpoint stays where drawFlat would put it.
    val half = disparityPx / 2f
    drawToEye(viewport.leftEyeRect, shiftXPx = +half, draw)
    drawToEye(viewport.rightEyeRect, shiftXPx = -half, draw)
  }

  /**
   * Computes a signed horizontal disparity in pixels from a panel-relative depth offset.
   *
   * Returns 0 when inputs are invalid/degenerate or the content would approach the eye.
   */
  private fun computeDisparityPx(depthOffsetMeters: Float): Float {
    // === Fast exits and edge cases ===
    // No depth offset means no disparity.
    if (depthOffsetMeters == 0f) {
      return 0f
    }
    // Avoid divide-by-zero if panel width is somehow invalid.
    if (panelWidthMeters <= 0f) {
      return 0f
    }

    // === Distance from eye to the content plane ===
    // Positive depthOffsetMeters moves content toward the viewer.
    val eyeToContentDistanceMeters = panelDistanceMeters - depthOffsetMeters

    // Guard against contents that are too close to (or behind) the eyes.
    // MIN_CONTENT_DISTANCE_METERS is a hard floor to avoid crazy disparity spikes.
    if (eyeToContentDistanceMeters < MIN_CONTENT_DISTANCE_METERS) {
      // As depth nears panelDistanceMeters the divisor nears zero and disparity grows without
      // bound. Zero is returned instead of a clamped value.
      return 0f
    }

    // === Pixels per meter at the panel plane ===
    // Renderer provides the per-eye resolution; panelWidthMeters describes the physical width.
    // This gives us a horizontal scale used to convert meters to pixels.
    val pxPerMeter = viewport.perEyeWidthPx.toFloat() / panelWidthMeters

    // === Similar-triangles disparity ===
    // Using IPD and the eye-to-content distance, compute the disparity at the panel plane and
    // convert it into pixels.
    return ipdMeters * depthOffsetMeters * pxPerMeter / eyeToContentDistanceMeters
  }

  /**
   * Draws one eye viewport with optional horizontal pixel [shiftXPx].
   *
   * Uses save/restore so clip/transform state never leaks across eye calls.
   */
  private fun drawToEye(
      rect: Rect,
      shiftXPx: Float,
      draw: (Canvas) -> Unit,
  ) {
    // Save the canvas state so clip/translate/etc. don't bleed into future draws.
    val save = canvas.save()
    // The clip is set before the translate, so the rect stays fixed in surface coordinates while
    // only the content moves. Content shifted past the eye edge is cut off.
    try {
      // === Clip to the current eye viewport ===
      // Ensures nothing draws outside this eye's UV region (prevents dual-eye bleed).
      canvas.clipRect(rect)
      // === Shift content inside the eye ===
      // This is the disparity mechanism: translate horizontally by +/- shiftXPx.
      // rect.top keeps the content anchored vertically within the eye.
      canvas.translate(rect.left + shiftXPx, rect.top.toFloat())

      // Invoke user drawing code with a known coordinate system for this eye.
      draw(canvas)
    } finally {
      // Always restore even if user rendering throws (defensive hygiene).
      canvas.restoreToCount(save)
    }
  }

  private companion object {
    /**
     * Minimum allowed distance from eye to content plane.
     *
     * If the computed distance falls below this, we skip disparity entirely. This prevents huge
     * disparity values when content is positioned too close to the user.
     */
    const val MIN_CONTENT_DISTANCE_METERS = 0.01f
  }
}
