/*
 * Holds a bordered button's background and foreground colors as an immutable pair compared by
 * value; BorderedButtonDefaults.colors builds one from the theme and then uses copy to replace
 * both colors.
 */
package com.meta.spatial.uiset.button.foundation

import androidx.compose.ui.graphics.Color

class BorderedButtonColors(
    val backgroundColor: Color,
    val foregroundColor: Color,
) {
  fun copy(
      backgroundColor: Color = this.backgroundColor,
      foregroundColor: Color = this.foregroundColor,
  ): BorderedButtonColors = BorderedButtonColors(backgroundColor, foregroundColor)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Only the exact same runtime class can match, so the cast below cannot fail.
    if (javaClass != other?.javaClass) return false

    other as BorderedButtonColors

    if (backgroundColor != other.backgroundColor) return false
    if (foregroundColor != other.foregroundColor) return false

    return true
  }

  override fun hashCode(): Int {
    var result = backgroundColor.hashCode()
    result = 31 * result + foregroundColor.hashCode()
    return result
  }
}
