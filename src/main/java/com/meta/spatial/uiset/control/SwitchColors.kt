package com.meta.spatial.uiset.control

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.state.ToggleableState
import com.meta.spatial.uiset.util.extension.withAlphaMultiplier

/**
 * Track, thumb, border and icon colors of a [SpatialSwitch] for its checked and unchecked states.
 * A disabled switch uses the same colors at 35% of their alpha.
 */
class SwitchColors(
    val checkedTrackColor: Color,
    val uncheckedTrackColor: Color,
    val checkedThumbColor: Color,
    val uncheckedThumbColor: Color,
    val checkedBorderColor: Color,
    val uncheckedBorderColor: Color,
    val checkedIconColor: Color,
    val uncheckedIconColor: Color,
) {
  internal fun trackColor(enabled: Boolean, checked: Boolean): Color =
      pick(enabled, checked, checkedTrackColor, uncheckedTrackColor)

  internal fun thumbColor(enabled: Boolean, checked: Boolean): Color =
      pick(enabled, checked, checkedThumbColor, uncheckedThumbColor)

  internal fun borderColor(enabled: Boolean, checked: Boolean): Color =
      pick(enabled, checked, checkedBorderColor, uncheckedBorderColor)

  internal fun iconColor(enabled: Boolean, checked: Boolean): Color =
      pick(enabled, checked, checkedIconColor, uncheckedIconColor)

  /** The check mark's color, fading over 100 ms when the state changes. */
  @Composable
  internal fun iconColor(state: ToggleableState): State<Color> =
      animateColorAsState(
          if (state == ToggleableState.Off) uncheckedIconColor else checkedIconColor,
          tween(durationMillis = 100),
      )

  private fun pick(enabled: Boolean, checked: Boolean, checkedColor: Color, uncheckedColor: Color) =
      (if (checked) checkedColor else uncheckedColor).let {
        if (enabled) it else it.withAlphaMultiplier(0.35f)
      }
}
