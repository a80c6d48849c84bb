package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

/**
 * Playback state for a BlendedAnimation component
 *
 * This enum controls whether the animation is playing or paused.
 */
@DoNotStrip
enum class BlendedPlaybackState {
  /** The animation is currently playing */
  PLAYING,
  /** The animation is paused at its current frame */
  PAUSED,
}
