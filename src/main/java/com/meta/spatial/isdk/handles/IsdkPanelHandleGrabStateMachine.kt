/*
 * Turns a summary of grabbing and hovering input sources into a handle interaction state, then
 * into the visual, haptic and audio actions for moving from the previous state to the new one. The
 * object holds no state of its own, so the caller must keep the previous state and visual state
 * and pass them back in on each step. A typical step calls processInput to get the new state, then
 * getTransitionActions with the old and new states, then executeSideEffects with the resulting
 * actions.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import com.meta.spatial.isdk.IsdkPanelHandleHaptics
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneAudioAsset

object IsdkPanelHandleGrabStateMachine {
  fun processInput(
      summary: GrabbedInputSummary,
      oldState: GrabbedVisualState,
  ): InputResult =
      when {
        // An active grab wins over any hover. The highlight keeps its old position when the
        // emitting-source map has no hover position for the grabbing source.
        summary.grabbingSource != null ->
            InputResult(
                interactionState = HandleInteractionState.Grabbed,
                highlightPos = summary.emittingInputSources[summary.grabbingSource]?.hoverPosition ?: oldState.highlightPos,
                focusedInputSource = summary.grabbingSource,
            )
        summary.emittingInputSources.any { !it.value.degrabbed } -> {
          // When several sources are hovering without being degrabbed, the first one in the map's
          // iteration order becomes the focused source.
          val hoveredEntry = summary.emittingInputSources.entries.first { !it.value.degrabbed }
          InputResult(
              interactionState = HandleInteractionState.Hovered,
              highlightPos = hoveredEntry.value.hoverPosition,
              focusedInputSource = hoveredEntry.key,
          )
        }
        else ->
            InputResult(
                interactionState = HandleInteractionState.Unhovered,
                highlightPos = oldState.highlightPos,
                focusedInputSource = null,
            )
      }

  /**
   * Dispatches on the (old, new) state pair. Same-state pairs such as Hovered to Hovered and
   * Unhovered to Unhovered fall to the else branch, which returns noOp and keeps the old visual
   * state.
   */
  fun getTransitionActions(
      oldState: HandleInteractionState,
      newState: HandleInteractionState,
      context: TransitionContext,
      oldVisualState: GrabbedVisualState,
  ): TransitionActions =
      when (oldState to newState) {
        // Entering hover plays no animation or feedback; it only stamps the hover start time.
        HandleInteractionState.Unhovered to HandleInteractionState.Hovered ->
            TransitionActions(
                alphaAnimation = null,
                radiusAnimation = null,
                hapticAction = null,
                audioAction = null,
                hoverStartTime = context.currentTime,
                preservedHighlightPos = null,
            )
        HandleInteractionState.Hovered to HandleInteractionState.Unhovered ->
            TransitionActions(
                alphaAnimation = createFadeOutAnimation(context),
                radiusAnimation = null,
                hapticAction = null,
                audioAction = null,
                hoverStartTime = null,
                preservedHighlightPos = null,
            )
        // Grabbing directly from Unhovered below produces the same actions, so a grab looks the
        // same whether or not a hover came first.
        HandleInteractionState.Hovered to HandleInteractionState.Grabbed ->
            TransitionActions(
                alphaAnimation = createFadeToGrabbedAnimation(context),
                radiusAnimation = createRadiusExpandAnimation(context),
                hapticAction = HapticAction.GRAB,
                audioAction = AudioAction.GRAB,
                hoverStartTime = null,
                preservedHighlightPos = calculatePreservedPosition(context),
            )
        // A release that leaves the source hovering fades to 0.55 alpha, while a release to
        // Unhovered fades to 0. Both shrink the radius back to 0.095.
        HandleInteractionState.Grabbed to HandleInteractionState.Hovered ->
            TransitionActions(
                alphaAnimation = createFadeToHoveredAnimation(context),
                radiusAnimation = createRadiusContractAnimation(context),
                hapticAction = HapticAction.RELEASE,
                audioAction = AudioAction.DROP,
                hoverStartTime = null,
                preservedHighlightPos = null,
            )
        HandleInteractionState.Grabbed to HandleInteractionState.Unhovered ->
            TransitionActions(
                alphaAnimation = createFadeOutAnimation(context),
                radiusAnimation = createRadiusContractAnimation(context),
                hapticAction = HapticAction.RELEASE,
                audioAction = AudioAction.DROP,
                hoverStartTime = null,
                preservedHighlightPos = null,
            )
        HandleInteractionState.Unhovered to HandleInteractionState.Grabbed ->
            TransitionActions(
                alphaAnimation = createFadeToGrabbedAnimation(context),
                radiusAnimation = createRadiusExpandAnimation(context),
                hapticAction = HapticAction.GRAB,
                audioAction = AudioAction.GRAB,
                hoverStartTime = null,
                preservedHighlightPos = calculatePreservedPosition(context),
            )
        // The state stays Grabbed but the grab passed to another source. Grab feedback plays again
        // for the new source and the highlight is re-anchored, with no animation.
        HandleInteractionState.Grabbed to HandleInteractionState.Grabbed ->
            if (context.focusedInputSource != context.oldFocusedInputSource) {
              TransitionActions(
                  alphaAnimation = null,
                  radiusAnimation = null,
                  hapticAction = HapticAction.GRAB,
                  audioAction = AudioAction.GRAB,
                  hoverStartTime = null,
                  preservedHighlightPos = calculatePreservedPosition(context),
              )
            } else {
              TransitionActions.noOp(oldVisualState)
            }
        else -> TransitionActions.noOp(oldVisualState)
      }

  /**
   * Every animation starts from the current alpha or radius rather than a fixed value. This lets
   * an interrupted fade continue without a jump, for example from 0.3 up to 1 over 0.2 seconds.
   */
  private fun createFadeToGrabbedAnimation(context: TransitionContext): PanelHandleAnimation =
      PanelHandleAnimation(
          startTime = context.currentTime,
          duration = 0.2f,
          fromValue = context.currentAlpha,
          toValue = 1f,
          easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
      )

  private fun createFadeToHoveredAnimation(context: TransitionContext): PanelHandleAnimation =
      PanelHandleAnimation(
          startTime = context.currentTime,
          duration = 0.1f,
          fromValue = context.currentAlpha,
          toValue = 0.55f,
          easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
      )

  private fun createFadeOutAnimation(context: TransitionContext): PanelHandleAnimation =
      PanelHandleAnimation(
          startTime = context.currentTime,
          duration = 0.1f,
          fromValue = context.currentAlpha,
          toValue = 0f,
          easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
      )

  /**
   * The radius grows from its current value to 0.12 on grab; the contract animation below returns
   * it to 0.095.
   */
  private fun createRadiusExpandAnimation(context: TransitionContext): PanelHandleAnimation =
      PanelHandleAnimation(
          startTime = context.currentTime,
          duration = 0.1f,
          fromValue = context.currentOuterRadius,
          toValue = 0.12f,
          easingType = PanelHandleEasingType.SMOOTH_IN,
      )

  private fun createRadiusContractAnimation(context: TransitionContext): PanelHandleAnimation =
      PanelHandleAnimation(
          startTime = context.currentTime,
          duration = 0.1f,
          fromValue = context.currentOuterRadius,
          toValue = 0.095f,
          easingType = PanelHandleEasingType.SMOOTH_OUT,
      )

  /**
   * Rotates the world highlight by the inverse pose's rotation, then adds its translation. For
   * example, a panel with no rotation placed at (1,0,0) has an inverse translation of (-1,0,0), so
   * a highlight at (2,0,0) maps to local (1,0,0). Returns null when there is no highlight.
   */
  private fun calculatePreservedPosition(context: TransitionContext): Vector3? {
    val highlightPos = context.highlightPos ?: return null
    // Transform the world-space highlight position into the panel's local space
    val inverse: Pose = context.panelWorldTransform.inverse()
    val q: Quaternion = inverse.q
    val t: Vector3 = inverse.t
    // q * v
    val rx = q.w * highlightPos.x + q.y * highlightPos.z - q.z * highlightPos.y
    val ry = q.w * highlightPos.y + q.z * highlightPos.x - q.x * highlightPos.z
    val rz = q.w * highlightPos.z + q.x * highlightPos.y - q.y * highlightPos.x
    val rw = -q.x * highlightPos.x - highlightPos.y * q.y - highlightPos.z * q.z
    // (q * v) * conjugate(q), then translate
    return Vector3(
        rx * q.w + rw * -q.x + ry * -q.z - rz * -q.y + t.x,
        ry * q.w + rw * -q.y + rz * -q.x - rx * -q.z + t.y,
        rz * q.w + rw * -q.z + rx * -q.y - ry * -q.x + t.z,
    )
  }

  fun executeSideEffects(
      actions: TransitionActions,
      transitionContext: TransitionContext,
      scene: Scene,
      grabAudio: SceneAudioAsset,
      dropAudio: SceneAudioAsset,
  ) {
    // GRAB and HOVER haptics target the new focused source, but RELEASE targets the previously
    // focused one, because that is the source that let go. Nothing plays if the relevant source is
    // null.
    actions.hapticAction?.let { haptic ->
      when (haptic) {
        HapticAction.GRAB ->
            transitionContext.focusedInputSource?.let {
              IsdkPanelHandleHaptics.playGrabHapticFeedback(scene.spatialInterface, it)
            }
        HapticAction.RELEASE ->
            transitionContext.oldFocusedInputSource?.let {
              IsdkPanelHandleHaptics.playReleaseHapticFeedback(scene.spatialInterface, it)
            }
        HapticAction.HOVER ->
            transitionContext.focusedInputSource?.let {
              IsdkPanelHandleHaptics.playHoverHapticFeedback(scene.spatialInterface, it)
            }
      }
    }

    // Audio runs separately from haptics, so a transition can produce either one, both or neither.
    actions.audioAction?.let { audio ->
      when (audio) {
        AudioAction.GRAB -> scene.playSound(grabAudio)
        AudioAction.DROP -> scene.playSound(dropAudio)
      }
    }
  }
}
