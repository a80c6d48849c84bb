package com.meta.spatial.isdk.handles

/**
 * Stateless: every decision comes from the two states and the passed context, so callers hold the
 * current values and time.
 */
internal object IsdkPanelResizeCornerStateMachine {

  /**
   * Computes the transition actions needed to move from the old state to the new state. Returns
   * animations for alpha and thickness based on the state transition.
   */
  fun getTransitionActions(
      oldState: HandleInteractionState,
      newState: HandleInteractionState,
      context: ResizeCornerTransitionContext,
  ): ResizeCornerTransitionActions {
    // Re-entering the same state leaves any running animations untouched.
    if (oldState == newState) {
      return ResizeCornerTransitionActions(null, null)
    }
    val (targetAlpha, targetThickness) = getTargetValues(newState)

    // Exact float comparison. A value caught mid-animation does not equal the target, so an
    // interrupted fade restarts from the current alpha instead of jumping.
    val alphaAnimation =
        if (context.currentAlpha == targetAlpha) null
        else
            createAlphaAnimation(context, targetAlpha, oldState = oldState, newState)
    val thicknessAnimation =
        if (context.currentThickness != targetThickness)
            createThicknessAnimation(context, targetThickness, newState)
        else null

    return ResizeCornerTransitionActions(alphaAnimation, thicknessAnimation)
  }

  /**
   * Maps each interaction state to its target visual properties: Pair(alpha, thickness)
   * - Alpha: opacity level (0.0 = hidden, 0.55 = dim hover, 1.0 = fully visible grab)
   * - Thickness: arc stroke width (0.004 = thin, 0.0033 = reduced on grab)
   */
  private fun getTargetValues(state: HandleInteractionState): Pair<Float, Float> {
    val normalThickness = 0.004f
    val reducedThickness = 0.0033f

    return when (state) {
      HandleInteractionState.Unhovered -> Pair(0.0f, normalThickness)
      HandleInteractionState.Hovered -> Pair(0.55f, normalThickness)
      HandleInteractionState.Grabbed -> Pair(1.0f, reducedThickness)
    }
  }

  /**
   * Creates alpha animation with smooth in/out easing. Hover transitions are longer (0.2s) than
   * grab/exit transitions (0.1s).
   */
  private fun createAlphaAnimation(
      context: ResizeCornerTransitionContext,
      targetAlpha: Float,
      oldState: HandleInteractionState,
      newState: HandleInteractionState,
  ): PanelHandleAnimation {

    // Branch order matters: any move to Unhovered takes 0.1s before the pair checks run. The else
    // is reached only for Unhovered to Grabbed, which therefore takes 0.2s.
    val duration: Float = when {
      newState == HandleInteractionState.Unhovered -> 0.1f
      oldState == HandleInteractionState.Unhovered && newState == HandleInteractionState.Hovered -> 0.2f
      oldState == HandleInteractionState.Hovered && newState == HandleInteractionState.Grabbed -> 0.1f
      oldState == HandleInteractionState.Grabbed && newState == HandleInteractionState.Hovered -> 0.1f
      else -> 0.2f
    }

    return PanelHandleAnimation(
        startTime = context.currentTime,
        duration = duration,
        fromValue = context.currentAlpha,
        toValue = targetAlpha,
        easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
    )
  }

  /** Creates thickness animation with smooth easing. Only applies when thickness values differ. */
  private fun createThicknessAnimation(
      context: ResizeCornerTransitionContext,
      targetThickness: Float,
      newState: HandleInteractionState,
  ): PanelHandleAnimation {
    // Both directions last 0.1s. Only the easing differs: SMOOTH_IN when thinning on grab,
    // SMOOTH_OUT when thickening back.
    val (duration, easingType) =
        when (newState) {
          HandleInteractionState.Grabbed -> Pair(0.1f, PanelHandleEasingType.SMOOTH_IN)
          else -> Pair(0.1f, PanelHandleEasingType.SMOOTH_OUT)
        }

    return PanelHandleAnimation(
        startTime = context.currentTime,
        duration = duration,
        fromValue = context.currentThickness,
        toValue = targetThickness,
        easingType = easingType,
    )
  }
}
