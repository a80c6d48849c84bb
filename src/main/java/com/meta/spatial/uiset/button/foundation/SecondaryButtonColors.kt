package com.meta.spatial.uiset.button.foundation

import androidx.compose.ui.graphics.Color

/**
 * Holds the background and foreground colors for a secondary button.
 *
 * @property backgroundColor The [Color] used as the button's background.
 * @property foregroundColor The [Color] used as the button's content/text color.
 */
public class SecondaryButtonColors(val backgroundColor: Color, val foregroundColor: Color) {
  /**
   * Returns a new instance. A field that is not passed keeps this instance's value.
   */
  public fun copy(
      backgroundColor: Color = this.backgroundColor,
      foregroundColor: Color = this.foregroundColor
  ): SecondaryButtonColors {
    return SecondaryButtonColors(backgroundColor, foregroundColor)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Exact class match, so a subclass instance is never equal. A null `other` returns false here.
    if (javaClass != other?.javaClass) return false

    other as SecondaryButtonColors

    if (backgroundColor != other.backgroundColor) return false
    if (foregroundColor != other.foregroundColor) return false

    return true
  }

  /**
   * Combines both colors in the same order as `equals`, so equal instances hash alike.
   */
  override fun hashCode(): Int {
    var result = backgroundColor.hashCode()
    result = 31 * result + foregroundColor.hashCode()
    return result
  }
}
