/*
 * Holds a borderless button's background and foreground colors, compared by value;
 * BorderlessButtonDefaults.colors copies the theme defaults, swapping in each caller color that is
 * not Unspecified.
 */
package com.meta.spatial.uiset.button.foundation

import androidx.compose.ui.graphics.Color

class BorderlessButtonColors(
    val backgroundColor: Color,
    val foregroundColor: Color,
) {
  fun copy(
      backgroundColor: Color = this.backgroundColor,
      foregroundColor: Color = this.foregroundColor,
  ): BorderlessButtonColors = BorderlessButtonColors(backgroundColor, foregroundColor)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as BorderlessButtonColors

    if (backgroundColor != other.backgroundColor) return false
    if (foregroundColor != other.foregroundColor) return false

    return true
  }

  override fun hashCode(): Int {
    var result = backgroundColor.hashCode()
    // Mixes both colors in order with factor 31, so objects that equals accepts always hash alike.
    result = 31 * result + foregroundColor.hashCode()
    return result
  }
}
