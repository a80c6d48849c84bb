package com.meta.spatial.isdk.handles

/**
 * Animation evaluation result.
 */
data class PanelHandleAnimationResult(
    val currentValue: Float,
    val isComplete: Boolean,
)
