/*
 * Holds the icon, active-track and inactive-track colors of a slider. Only code in the same module
 * can create instances, through the internal constructor. Other code makes variants with copy, and
 * module code reads the colors back through iconColor and trackColor. Equality and hashing compare
 * the stored color values.
 */
package com.meta.spatial.uiset.slider.foundation

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isUnspecified

class SliderColors
internal constructor(
    private val iconColor: Color,
    private val activeTrackColor: Color,
    private val inactiveTrackColor: Color,
) {
  /** Unspecified colors keep the current value. */
  fun copy(
      iconColor: Color = this.iconColor,
      activeTrackColor: Color = this.activeTrackColor,
      inactiveTrackColor: Color = this.inactiveTrackColor,
  ): SliderColors =
      SliderColors(
          if (iconColor.isUnspecified) this.iconColor else iconColor,
          if (activeTrackColor.isUnspecified) this.activeTrackColor else activeTrackColor,
          if (inactiveTrackColor.isUnspecified) this.inactiveTrackColor else inactiveTrackColor,
      )

  internal fun iconColor(): Color = iconColor

  // Returns activeTrackColor when active is true and inactiveTrackColor when it is false.
  internal fun trackColor(active: Boolean): Color =
      if (active) activeTrackColor else inactiveTrackColor

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Two instances are equal only when all three colors match, so a copy that changes nothing
    // equals its source.
    if (other == null || other !is SliderColors) return false

    if (iconColor != other.iconColor) return false
    if (activeTrackColor != other.activeTrackColor) return false
    return inactiveTrackColor == other.inactiveTrackColor
  }

  override fun hashCode(): Int {
    var result = iconColor.hashCode()
    result = 31 * result + activeTrackColor.hashCode()
    result = 31 * result + inactiveTrackColor.hashCode()
    result = 31 * result + iconColor.hashCode()
    return result
  }
}
