/*
 * Captures current time, alpha and thickness as inputs for a resize-corner transition.
 */
package com.meta.spatial.isdk.handles

data class ResizeCornerTransitionContext(
    val currentTime: Long,
    val currentAlpha: Float,
    val currentThickness: Float,
)
