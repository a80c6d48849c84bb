package com.meta.spatial.isdk.handles

/**
 * Evaluates an optional animation and returns the updated value and animation state.
 *
 * @param animation The animation to evaluate, or null if not animating
 * @param currentValue The value to use if no animation
 * @param currentTime Current timestamp
 * @return Pair of (new value, updated animation state where null means animation complete)
 */
public fun evaluateAnimation(
    animation: PanelHandleAnimation?,
    currentValue: Float,
    currentTime: Long,
): Pair<Float, PanelHandleAnimation?> {
  // With no animation the given value passes through unchanged.
  if (animation == null) {
    return currentValue to null
  }
  val result = animation.evaluate(currentTime)
  // A completed animation is dropped, but its final value is still returned.
  return result.currentValue to if (result.isComplete) null else animation
}
