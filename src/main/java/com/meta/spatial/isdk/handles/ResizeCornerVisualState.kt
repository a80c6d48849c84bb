/*
 * Holds one resize corner's mutable hover and visual state: hovering input sources, current alpha
 * and thickness, and an optional animation for each. evaluateAnimations advances both animations
 * and writes the results back into these fields.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity

internal data class ResizeCornerVisualState(
    var interactionState: HandleInteractionState = HandleInteractionState.Unhovered,
    val hoveringInputSources: MutableSet<Entity> = mutableSetOf(),
    var currentAlpha: Float = 0f,
    var currentThickness: Float = 0.004f,
    var alphaAnimation: PanelHandleAnimation? = null,
    var thicknessAnimation: PanelHandleAnimation? = null,
) {
  val isAnimating: Boolean
    get() = alphaAnimation != null || thicknessAnimation != null

  /**
   * Each result pair carries the new value and the animation to keep, so isAnimating reflects what
   * evaluateAnimation retains.
   */
  fun evaluateAnimations(currentTime: Long) {
    val (newAlpha, newAlphaAnimation) =
        evaluateAnimation(alphaAnimation, currentAlpha, currentTime)
    currentAlpha = newAlpha
    alphaAnimation = newAlphaAnimation

    val (newThickness, newThicknessAnimation) =
        evaluateAnimation(thicknessAnimation, currentThickness, currentTime)
    currentThickness = newThickness
    thicknessAnimation = newThicknessAnimation
  }
}
