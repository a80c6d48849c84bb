/*
 * Draws a radio button on one Canvas as two circles: an outer disc filling a fixed 20 dp square,
 * and an inner dot whose diameter animates between 0 and 8 dp as [selected] changes. Both colors
 * come from [colors] for the current enabled and selected state. Click handling, semantics and the
 * press indication are added through selectable only when a handler is given.
 */
package com.meta.spatial.uiset.control

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.LocalIndication
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * requiredSize below forces the Canvas to this square whatever the parent's constraints, and
 * wrapContentSize centres it when the parent offers more room.
 */
private val RadioButtonSize = 20.dp
private val RadioButtonDotSize = 8.dp

/**
 * A round selection indicator: a disc in [RadioButtonColors.radioColor] with a dot in
 * [RadioButtonColors.dotColor] that grows in when [selected]. With a null [onClick] it only shows
 * its state and takes no clicks.
 */
@Composable
fun SpatialRadioButton(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: RadioButtonColors = RadioButtonDefaults.colors(),
) {
  // Remembered so press tracking and the indication survive recomposition; the same source is
  // passed to selectable for both.
  val interactionSource = remember { MutableInteractionSource() }
  // Animating towards 8 dp or 0 dp means deselecting shrinks the dot over the same 100 ms rather
  // than hiding it at once.
  val dotSize by
      animateDpAsState(
          targetValue = if (selected) RadioButtonDotSize else 0.dp,
          animationSpec = tween(durationMillis = 100),
          label = "radioDot",
      )
  val radioColor = colors.radioColor(enabled, selected)
  val dotColor = colors.dotColor(enabled, selected)
  // With no handler, Modifier adds nothing, so the button is not focusable or clickable and
  // reports no radio role.
  val selectableModifier =
      if (onClick != null) {
        Modifier.selectable(
            selected = selected,
            onClick = onClick,
            enabled = enabled,
            role = Role.RadioButton,
            interactionSource = interactionSource,
            indication = LocalIndication.current,
        )
      } else {
        Modifier
      }
  Canvas(
      modifier
          .then(selectableModifier)
          .wrapContentSize(Alignment.Center)
          .requiredSize(RadioButtonSize),
  ) {
    // The disc's radius is half the shorter side, so it stays round even if the Canvas ends up
    // non-square.
    drawCircle(radioColor.value, radius = size.minDimension / 2f)
    // The dot is skipped once it has shrunk to 0 dp, but it is still drawn on every frame of the
    // shrink.
    if (dotSize > 0.dp) {
      drawCircle(dotColor.value, radius = dotSize.toPx() / 2f)
    }
  }
}
