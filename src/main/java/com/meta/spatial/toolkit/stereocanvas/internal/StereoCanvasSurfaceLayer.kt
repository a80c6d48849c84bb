package com.meta.spatial.toolkit.stereocanvas.internal

import android.graphics.Canvas
import android.view.Surface
import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.Scene
import com.meta.spatial.toolkit.StereoCanvasLayout
import com.meta.spatial.toolkit.StereoCanvasPanelScope

/**
 * Immediate-mode surface layer backed by an [android.view.Surface].
 *
 * Each call to [withCanvas] locks the Surface, provides a fresh [Canvas], then unlocks and posts:
 * [Surface.unlockCanvasAndPost].
 *
 * This layer adapts the renderer-provided StereoCanvas viewport into a drawing scope and exposes:
 * - [StereoCanvasPanelScope.drawFlat]: draw the same content into each eye without disparity.
 * - [StereoCanvasPanelScope.drawStereo]: apply depth-based horizontal disparity.
 * - [StereoCanvasPanelScope.drawStereoRaw]: apply explicit signed disparity (px) for advanced cases.
 *
 * Note: the renderer owns the Surface buffer size. We treat the `(layout, perEyeWidthPx, perEyeHeightPx)`
 * description as the source of truth for computing per-eye clipping rects.
 */
class StereoCanvasSurfaceLayer(
    private val surface: Surface,
    private val layout: StereoCanvasLayout,
    private val perEyeWidthPx: Int,
    private val perEyeHeightPx: Int,
    private val scene: Scene,
    private val entity: Entity,

    /** Panel width in meters, required for distance-based disparity output. */
    private val panelWidthMeters: Float,
) {
  /**
   * Computed once; a non-positive per-eye size makes this constructor throw
   * IllegalArgumentException.
   */
  private val viewport = createViewportInfo(layout, perEyeWidthPx, perEyeHeightPx)

  /**
   * Executes [render] with a drawing scope.
   *
   * Returns false if the surface is invalid or no canvas could be locked.
   */
  fun withCanvas(render: StereoCanvasPanelScope.() -> Unit): Boolean {
    // Avoid attempting to lock a canvas on a torn-down surface.
    if (!surface.isValid) {
      return false
    }
    // You can only lock once at a time, and it must be unlocked via unlockCanvasAndPost.
    val canvas = lockCanvas() ?: return false
    // The try opens only after a successful lock, so unlock never runs on an unlocked canvas. A
    // new scope per call re-reads the viewer pose and eye offsets, so disparity follows head
    // movement each frame.
    try {
      // Provide a scoped drawing API (flat/stereo) while owning Surface lock/unlock.
      render(StereoCanvasPanelScopeImpl(canvas, viewport, scene, entity, panelWidthMeters))
    } finally {
      // Always unlock and post, even if rendering throws.
      surface.unlockCanvasAndPost(canvas)
    }
    // True only means the frame was posted, even if render drew nothing.
    return true
  }

  /**
   * runCatching catches any Throwable from either lock. Null when both fail, which makes
   * withCanvas return false.
   */
  private fun lockCanvas(): Canvas? {
    // Try hardware canvas first, falling back to a software canvas.
    return runCatching { surface.lockHardwareCanvas() }
        .getOrElse { runCatching { surface.lockCanvas(null) }.getOrNull() }
  }
}
