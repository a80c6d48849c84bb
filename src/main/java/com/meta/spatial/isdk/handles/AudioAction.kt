package com.meta.spatial.isdk.handles

/**
 * Two audio actions, grab and drop, as distinct enum constants.
 */
enum class AudioAction {
  GRAB,
  DROP,
}
