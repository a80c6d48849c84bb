package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

/**
 * Playback type for a BlendedAnimation component
 *
 * This enum controls the repeat/loop behavior of the animation.
 */
@DoNotStrip
enum class BlendedPlaybackType {
  /** Animation loops continuously from start to end */
  LOOP,
  /** Animation plays once and stops at the final frame */
  CLAMP,
  /** Animation plays forward then backward in a continuous loop */
  BOUNCE,
  /**
   * Appended last. playbackType is registered as an INT attribute, so keep the existing constant
   * order.
   */
  REVERSE_LOOP,
}
