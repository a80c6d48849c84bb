/*
 * Holds the outcome of a visual state transition; an animation or action left null means nothing
 * is triggered for it.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector3

/** Data object to hold the results of action computations. */
data class TransitionActions(
    val alphaAnimation: PanelHandleAnimation?,
    val radiusAnimation: PanelHandleAnimation?,
    val hapticAction: HapticAction?,
    val audioAction: AudioAction?,
    val hoverStartTime: Long?,
    val preservedHighlightPos: Vector3?,
) {
  companion object {
    /**
     * Builds a do-nothing result that carries the old state's hover start time and relative
     * highlight position forward unchanged.
     */
    fun noOp(oldState: GrabbedVisualState) =
        TransitionActions(
            alphaAnimation = null,
            radiusAnimation = null,
            hapticAction = null,
            audioAction = null,
            hoverStartTime = oldState.hoverStartTime,
            preservedHighlightPos = oldState.preservedRelativeHighlightPos,
        )
  }
}
