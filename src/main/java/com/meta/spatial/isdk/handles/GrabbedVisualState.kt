package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector3
import com.meta.spatial.isdk.handles.IsdkPanelHandleConstants.ALPHA_HIDDEN
import com.meta.spatial.isdk.handles.IsdkPanelHandleConstants.OUTER_RADIUS_HOVER

/**
 * Visual feedback state for panel edge selection.
 *
 * When a panel edge is selected, it shows a resize handle animation.
 * The animation state (current alpha/radius and running animations) is stored in this
 * data class.
 */
public data class GrabbedVisualState(
    /** Current interaction state */
    val interactionState: HandleInteractionState = HandleInteractionState.Unhovered,
    /** Currently focused (primary) input source, null if none used for this handle */
    val focusedInputSource: Entity? = null,
    /** Center position of visual feedback on the handle, in panel local space */
    val highlightPos: Vector3? = null,
    /** Timestamp when hover started, null if not hovering */
    val hoverStartTime: Long? = null,
    /** Preserved normalized position during grabbed state (for when ray leaves) */
    val preservedRelativeHighlightPos: Vector3? = null,

    val currentAlpha: Float = ALPHA_HIDDEN,
    val currentOuterRadius: Float = OUTER_RADIUS_HOVER,

    /** Alpha animation state (null if not animating) */
    val alphaAnimation: PanelHandleAnimation? = null,
    /** Radius animation state (null if not animating) */
    val radiusAnimation: PanelHandleAnimation? = null,

    /** Delayed unhover: [PendingUnhoverState.None] if immediate */
    val pendingUnhover: PendingUnhoverState = PendingUnhoverState.None,
    /** Pending grabbed summary (for delayed grabbed state) */
    val pendingGrabbedSummary: GrabbedInputSummary? = null,
) {
  /**
   * True while either animation is still running. Each one is set to null once its evaluation
   * reports completion, so this turns false only after both have finished.
   */
  val isAnimating: Boolean
    get() = alphaAnimation != null || radiusAnimation != null

  /** Evaluates animations at the given time and returns the updated state. */
  public fun evaluateAnimations(currentTime: Long): GrabbedVisualState {
    // Alpha and radius are evaluated independently, so one can finish before the other. A finished
    // animation leaves its final value in the current field.
    val (newAlpha, newAlphaAnim) = evaluateAnimation(alphaAnimation, currentAlpha, currentTime)
    val (newRadius, newRadiusAnim) =
        evaluateAnimation(radiusAnimation, currentOuterRadius, currentTime)

    // Returns a new state. Interaction, position and pending fields carry over unchanged.
    return copy(
        currentAlpha = newAlpha,
        currentOuterRadius = newRadius,
        alphaAnimation = newAlphaAnim,
        radiusAnimation = newRadiusAnim)
  }
}
