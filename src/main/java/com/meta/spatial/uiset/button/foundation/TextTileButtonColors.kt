package com.meta.spatial.uiset.button.foundation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse

/**
 * Represents the colors used by a text tile button in different states (selected/unselected)
 *
 * @param selectedBackgroundColor The background color when the button is in a selected state.
 * @param selectedPrimaryColor The primary text color when the button is in a selected state.
 * @param selectedSecondaryColor The secondary text color when the button is in a selected state.
 * @param unselectedBackgroundColor The background color when the button is in an unselected state.
 * @param unselectedPrimaryColor The primary text color when the button is in an unselected state.
 * @param unselectedSecondaryColor The secondary text color when the button is in an unselected
 *   state.
 */
@Immutable
class TextTileButtonColors(
    val selectedBackgroundColor: Color,
    val selectedPrimaryColor: Color,
    val selectedSecondaryColor: Color,
    val unselectedBackgroundColor: Color,
    val unselectedPrimaryColor: Color,
    val unselectedSecondaryColor: Color,
) {

  /**
   * Creates a copy of this [TextTileButtonColors] with the option to override specific colors.
   * Only the colors explicitly provided will be replaced; others will retain their current values.
   *
   * @param selectedBackgroundColor Optional override for the selected background color.
   * @param selectedPrimaryColor Optional override for the selected primary text color.
   * @param selectedSecondaryColor Optional override for the selected secondary text color.
   * @param unselectedBackgroundColor Optional override for the unselected background color.
   * @param unselectedPrimaryColor Optional override for the unselected primary text color.
   * @param unselectedSecondaryColor Optional override for the unselected secondary text color.
   * @return A new [TextTileButtonColors] instance with the specified changes applied.
   */
  fun copy(
      selectedBackgroundColor: Color = this.selectedBackgroundColor,
      selectedPrimaryColor: Color = this.selectedPrimaryColor,
      selectedSecondaryColor: Color = this.selectedSecondaryColor,
      unselectedBackgroundColor: Color = this.unselectedBackgroundColor,
      unselectedPrimaryColor: Color = this.unselectedPrimaryColor,
      unselectedSecondaryColor: Color = this.unselectedSecondaryColor,
  ): TextTileButtonColors =
      TextTileButtonColors(
          selectedBackgroundColor = selectedBackgroundColor.takeOrElse { this.selectedBackgroundColor },
          selectedPrimaryColor = selectedPrimaryColor.takeOrElse { this.selectedPrimaryColor },
          selectedSecondaryColor = selectedSecondaryColor.takeOrElse { this.selectedSecondaryColor },
          unselectedBackgroundColor =
              unselectedBackgroundColor.takeOrElse { this.unselectedBackgroundColor },
          unselectedPrimaryColor = unselectedPrimaryColor.takeOrElse { this.unselectedPrimaryColor },
          unselectedSecondaryColor =
              unselectedSecondaryColor.takeOrElse { this.unselectedSecondaryColor },
      )

  /**
   * The three color getters below return State rather than Color, so the button reads a value that
   * animates to the new target over 100 ms when selected flips instead of jumping.
   */
  @Composable
  internal fun backgroundColor(selected: Boolean): State<Color> {
    val targetValue = if (selected) selectedBackgroundColor else unselectedBackgroundColor
    return animateColorAsState(targetValue, tween(100))
  }

  @Composable
  internal fun primaryColor(selected: Boolean): State<Color> {
    val targetValue = if (selected) selectedPrimaryColor else unselectedPrimaryColor
    return animateColorAsState(targetValue, tween(100))
  }

  @Composable
  internal fun secondaryColor(selected: Boolean): State<Color> {
    val targetValue = if (selected) selectedSecondaryColor else unselectedSecondaryColor
    // The secondary color's alpha is replaced, not multiplied. Any configured color is drawn at
    // 0.6 alpha, so one passed with alpha 0.3 still ends up at 0.6.
    return animateColorAsState(targetValue.copy(alpha = 0.6f), tween(100))
  }

  /**
   * Compares this [TextTileButtonColors] instance with another object for equality.
   *
   * @param other The object to compare with this instance.
   * @return `true` if the objects are equal, `false` otherwise.
   */
  override fun equals(other: Any?): Boolean {
    // The same reference is equal without comparing fields.
    if (this === other) return true
    // An exact class match is required, so null or any other type is unequal; the cast on the next
    // line relies on this check.
    if (javaClass != other?.javaClass) return false
    other as TextTileButtonColors

    // All six colors take part. A field added to the class must be compared here and hashed below,
    // or equal instances could hash differently.
    if (selectedBackgroundColor != other.selectedBackgroundColor) return false
    if (selectedPrimaryColor != other.selectedPrimaryColor) return false
    if (selectedSecondaryColor != other.selectedSecondaryColor) return false
    if (unselectedBackgroundColor != other.unselectedBackgroundColor) return false
    if (unselectedPrimaryColor != other.unselectedPrimaryColor) return false
    if (unselectedSecondaryColor != other.unselectedSecondaryColor) return false

    return true
  }

  /**
   * Generates a hash code for this [TextTileButtonColors] instance, based on its properties.
   *
   * @return The hash code.
   */
  override fun hashCode(): Int {
    // Uses the same six fields as equals, folded with the usual 31 multiplier, so equal color sets
    // give equal hashes and field order affects the result.
    var result = selectedBackgroundColor.hashCode()
    result = 31 * result + selectedPrimaryColor.hashCode()
    result = 31 * result + selectedSecondaryColor.hashCode()
    result = 31 * result + unselectedBackgroundColor.hashCode()
    result = 31 * result + unselectedPrimaryColor.hashCode()
    result = 31 * result + unselectedSecondaryColor.hashCode()
    return result
  }
}
