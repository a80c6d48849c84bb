/*
 * Animates one float: evaluate turns a millisecond clock reading into seconds, holds fromValue
 * through the delay, then eases progress with the chosen curve and interpolates toward toValue,
 * flagging completion at the end.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.isdk.MathUtils

/**
 * Data class representing an animation timeline for a single property.
 */
data class PanelHandleAnimation(
    val startTime: Long,
    val duration: Float,
    val fromValue: Float,
    val toValue: Float,
    val easingType: PanelHandleEasingType,
    val delaySeconds: Float = 0f,
) {
  init {
    require(duration >= 0f) { "duration must be non-negative, was $duration" }
    require(delaySeconds >= 0f) { "delaySeconds must be non-negative, was $delaySeconds" }
  }

  fun evaluate(currentTime: Long): PanelHandleAnimationResult {
    // Clock values are milliseconds, while duration and delaySeconds are in seconds.
    val elapsedSeconds = (currentTime - startTime) / 1000f

    if (elapsedSeconds < delaySeconds) {
      return PanelHandleAnimationResult(fromValue, false)
    }

    // Example: startTime 1000, currentTime 1750, delaySeconds 0.25, duration 1 gives elapsed 0.75
    // and progress 0.5.
    val progress = (elapsedSeconds - delaySeconds) / duration

    return when {
      progress <= 0f -> PanelHandleAnimationResult(fromValue, false)
      // isComplete is true only on this branch, with the exact toValue.
      progress >= 1f -> PanelHandleAnimationResult(toValue, true)
      else -> {
        val easedProgress =
            when (easingType) {
              PanelHandleEasingType.EASE_IN_OUT_CUBIC -> IsdkPanelHandleEasing.easeInOutCubic(progress)
              PanelHandleEasingType.SMOOTH_IN -> IsdkPanelHandleEasing.smoothIn(progress)
              PanelHandleEasingType.SMOOTH_OUT -> IsdkPanelHandleEasing.smoothOut(progress)
            }
        val newValue = MathUtils.lerp(fromValue, toValue, easedProgress)
        PanelHandleAnimationResult(newValue, false)
      }
    }
  }
}
