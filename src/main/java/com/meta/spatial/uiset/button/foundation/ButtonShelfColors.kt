package com.meta.spatial.uiset.button.foundation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

/**
 * Represents the button colors for a particular button shelf item in the selected and
 * unselected states.
 */
public class ButtonShelfColors(
    val selectedBackgroundColor: Color,
    val selectedForegroundColor: Color,
    val unselectedBackgroundColor: Color,
    val unselectedForegroundColor: Color,
) {
  /**
   * Any argument left out keeps this instance's color, so callers override only the states they
   * name.
   */
  public fun copy(
      selectedBackgroundColor: Color = this.selectedBackgroundColor,
      selectedForegroundColor: Color = this.selectedForegroundColor,
      unselectedBackgroundColor: Color = this.unselectedBackgroundColor,
      unselectedForegroundColor: Color = this.unselectedForegroundColor,
  ): ButtonShelfColors =
      ButtonShelfColors(
          selectedBackgroundColor,
          selectedForegroundColor,
          unselectedBackgroundColor,
          unselectedForegroundColor,
      )

  /**
   * Represents the background color for a button shelf item, depending on whether it is in a
   * selected or unselected state.
   */
  @Composable
  internal fun backgroundColor(selected: Boolean): State<Color> =
      animateColorAsState(
          targetValue = if (selected) selectedBackgroundColor else unselectedBackgroundColor,
          animationSpec = tween(durationMillis = 100),
      )

  /**
   * Represents the foreground color for a button shelf item, depending on whether it is in a
   * selected or unselected state.
   */
  @Composable
  internal fun foregroundColor(selected: Boolean): State<Color> =
      animateColorAsState(
          targetValue = if (selected) selectedForegroundColor else unselectedForegroundColor,
          animationSpec = tween(durationMillis = 100),
      )

  /**
   * All four colors take part, so shelves differ if any single state color differs. This keeps
   * equals consistent with hashCode.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Needs the exact runtime class; a subclass instance is never equal, even with identical
    // colors.
    if (javaClass != other?.javaClass) return false

    other as ButtonShelfColors

    if (selectedBackgroundColor != other.selectedBackgroundColor) return false
    if (selectedForegroundColor != other.selectedForegroundColor) return false
    if (unselectedBackgroundColor != other.unselectedBackgroundColor) return false
    if (unselectedForegroundColor != other.unselectedForegroundColor) return false

    return true
  }

  override fun hashCode(): Int {
    // Each step multiplies by 31 before adding. The hash therefore generally changes if selected
    // and unselected colors trade places, matching equals, which compares them by position.
    var result = selectedBackgroundColor.hashCode()
    result = 31 * result + selectedForegroundColor.hashCode()
    result = 31 * result + unselectedBackgroundColor.hashCode()
    result = 31 * result + unselectedForegroundColor.hashCode()
    return result
  }
}
