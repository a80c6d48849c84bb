package com.meta.spatial.isdk.handles

/**
 * The easing curves that [PanelHandleEasingType] selects in [PanelHandleAnimation.evaluate]. Each
 * maps a progress in [0, 1] to an eased progress in [0, 1], with 0 -> 0 and 1 -> 1.
 */
object IsdkPanelHandleEasing {

  /** Cubic ease in and out: slow at both ends, fastest in the middle. */
  fun easeInOutCubic(t: Float): Float =
      if (t < 0.5f) {
        4f * t * t * t
      } else {
        val u = -2f * t + 2f
        1f - u * u * u / 2f
      }

  /** Quadratic ease in: starts slowly and speeds up. */
  fun smoothIn(t: Float): Float = t * t

  /** Quadratic ease out: starts quickly and slows down to the end. */
  fun smoothOut(t: Float): Float = 1f - (1f - t) * (1f - t)
}
