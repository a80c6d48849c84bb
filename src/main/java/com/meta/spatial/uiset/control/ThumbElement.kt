/*
 * Lays out the switch thumb from two inputs: the checked flag and the press state collected from
 * an InteractionSource. ThumbElement creates a ThumbNode and, on each recomposition, pushes a
 * changed source (restarting press collection) or a changed checked flag (re-measuring) into it.
 * ThumbNode's measure picks a target size and offset, starts animations towards them, and places
 * the thumb at the animations' current values.
 */
package com.meta.spatial.uiset.control

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateMeasurement
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Sizes the switch thumb and places it at the start of the track when unchecked and at the end
 * when checked, animating between the two with [AnimationSpec]. While pressed the thumb takes
 * [PressedHandleWidth] and snaps ([SnapSpec]).
 */
internal data class ThumbElement(
    val interactionSource: InteractionSource,
    val checked: Boolean,
) : ModifierNodeElement<ThumbNode>() {
  /**
   * Only creation uses the element's values directly; every later change reaches the node through
   * update.
   */
  override fun create() = ThumbNode(interactionSource, checked)

  /**
   * Each field is compared first, so an unchanged source keeps its running collector and an
   * unchanged checked flag costs no re-measure.
   */
  override fun update(node: ThumbNode) {
    if (node.interactionSource != interactionSource) {
      node.interactionSource = interactionSource
      node.collectPresses()
    }
    if (node.checked != checked) {
      node.checked = checked
      node.invalidateMeasurement()
    }
  }

  override fun InspectorInfo.inspectableProperties() {
    name = "switchThumb"
    properties["interactionSource"] = interactionSource
    properties["checked"] = checked
  }
}

internal class ThumbNode(
    var interactionSource: InteractionSource,
    var checked: Boolean,
) : Modifier.Node(), LayoutModifierNode {
  /**
   * With auto-invalidation off, update alone decides what gets invalidated.
   */
  override val shouldAutoInvalidate: Boolean
    get() = false

  /**
   * True while at least one press from the source has not been released or cancelled.
   */
  private var isPressed = false
  private var pressJob: Job? = null
  /**
   * Both are created lazily on the first measure and dropped on detach, so a reattached node
   * places the thumb again without animating.
   */
  private var sizeAnim: Animatable<Float, AnimationVector1D>? = null
  private var offsetAnim: Animatable<Float, AnimationVector1D>? = null

  override fun onAttach() {
    collectPresses()
  }

  /** Follows the presses of [interactionSource]; a change re-measures the thumb. */
  fun collectPresses() {
    // Before attach there is no coroutineScope to launch in; onAttach calls this again once there
    // is.
    if (!isAttached) return
    pressJob?.cancel()
    pressJob =
        coroutineScope.launch {
          // Presses are kept as a list so overlapping presses are handled: the thumb stays pressed
          // until every one of them has ended.
          val presses = mutableListOf<PressInteraction.Press>()
          interactionSource.interactions.collect { interaction ->
            when (interaction) {
              is PressInteraction.Press -> presses.add(interaction)
              is PressInteraction.Release -> presses.remove(interaction.press)
              is PressInteraction.Cancel -> presses.remove(interaction.press)
            }
            val pressed = presses.isNotEmpty()
            // Only a flip of the pressed state re-measures: a second press while one is held
            // leaves isPressed true and triggers nothing.
            if (pressed != isPressed) {
              isPressed = pressed
              invalidateMeasurement()
            }
          }
        }
  }

  override fun MeasureScope.measure(
      measurable: Measurable,
      constraints: Constraints,
  ): MeasureResult {
    // Pressed takes priority over checked, so a held thumb has the pressed width in either state.
    val size =
        when {
          isPressed -> PressedHandleWidth
          checked -> ThumbDiameter
          else -> UncheckedThumbDiameter
        }.toPx()
    // The thumb is centred vertically, and keeps the same gap to the track's end as to its top.
    val padding = (SwitchHeight.toPx() - size) / 2f
    // For example, if the track were 32 px tall and the thumb 24 px, the padding is 4 px, and a
    // checked thumb ends 4 px before the track's end.
    val offset = if (checked) SwitchWidth.toPx() - size - padding else padding

    // The first measure places the thumb without animating.
    val sizeA = sizeAnim ?: Animatable(size).also { sizeAnim = it }
    val offsetA = offsetAnim ?: Animatable(offset).also { offsetAnim = it }
    val spec = if (isPressed) SnapSpec else AnimationSpec
    // Comparing against targetValue rather than value starts an animation only when the target
    // changes, not on every frame of one already running; a new animateTo replaces any animation
    // in progress on that Animatable.
    if (sizeA.targetValue != size) coroutineScope.launch { sizeA.animateTo(size, spec) }
    if (offsetA.targetValue != offset) coroutineScope.launch { offsetA.animateTo(offset, spec) }

    // The animated size is rounded to whole pixels and the child is forced into a square of that
    // side.
    val side = sizeA.value.roundToInt()
    val placeable = measurable.measure(Constraints.fixed(side, side))
    return layout(side, side) { placeable.placeRelative(offsetA.value.roundToInt(), 0) }
  }

  /**
   * Only the references are cleared here; the jobs themselves end with the node's coroutineScope,
   * which is cancelled on detach.
   */
  override fun onDetach() {
    pressJob = null
    sizeAnim = null
    offsetAnim = null
    isPressed = false
  }
}
