/*
 * Holds the six colors a filled dropdown draws with: background and foreground for the pill, and
 * for selected and unselected menu items. Instances are immutable, and copy returns a new object
 * with only the named colors changed. The two internal helpers pick the selected or unselected
 * pair from one Boolean for item rendering. equals and hashCode are based on the colors, so
 * instances with equal colors are interchangeable wherever equality is checked.
 */
package com.meta.spatial.uiset.dropdown.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * This is a plain class, not a data class, so a new color must be added by hand to the
 * constructor, copy, equals and hashCode.
 */
class FilledDropdownColors(
    val pillBackgroundColor: Color,
    val pillForegroundColor: Color,
    val selectedItemBackgroundColor: Color,
    val selectedItemForegroundColor: Color,
    val unselectedItemBackgroundColor: Color,
    val unselectedItemForegroundColor: Color,
) {
  /**
   * Defaults keep the current values. For example, copy(selectedItemBackgroundColor = Color.Blue)
   * changes only that color. Values reach the constructor by position, so the order must match it.
   */
  fun copy(
      pillBackgroundColor: Color = this.pillBackgroundColor,
      pillForegroundColor: Color = this.pillForegroundColor,
      selectedItemBackgroundColor: Color = this.selectedItemBackgroundColor,
      selectedItemForegroundColor: Color = this.selectedItemForegroundColor,
      unselectedItemBackgroundColor: Color = this.unselectedItemBackgroundColor,
      unselectedItemForegroundColor: Color = this.unselectedItemForegroundColor,
  ): FilledDropdownColors =
      FilledDropdownColors(
          pillBackgroundColor,
          pillForegroundColor,
          selectedItemBackgroundColor,
          selectedItemForegroundColor,
          unselectedItemBackgroundColor,
          unselectedItemForegroundColor,
      )

  /**
   * Returns selectedItemBackgroundColor when selected is true, otherwise
   * unselectedItemBackgroundColor. It reads nothing but this object's fields.
   */
  @Composable
  internal fun itemBackgroundColor(selected: Boolean): Color =
      if (selected) selectedItemBackgroundColor else unselectedItemBackgroundColor

  /**
   * Same selection as itemBackgroundColor, applied to the foreground pair.
   */
  @Composable
  internal fun itemForegroundColor(selected: Boolean): Color =
      if (selected) selectedItemForegroundColor else unselectedItemForegroundColor

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Exact class comparison makes a null or any other type unequal, even if it holds the same
    // colors.
    if (javaClass != other?.javaClass) return false

    // The class check above guarantees this cast succeeds.
    other as FilledDropdownColors

    if (pillBackgroundColor != other.pillBackgroundColor) return false
    if (pillForegroundColor != other.pillForegroundColor) return false
    if (selectedItemBackgroundColor != other.selectedItemBackgroundColor) return false
    if (selectedItemForegroundColor != other.selectedItemForegroundColor) return false
    if (unselectedItemBackgroundColor != other.unselectedItemBackgroundColor) return false
    if (unselectedItemForegroundColor != other.unselectedItemForegroundColor) return false

    return true
  }

  /**
   * Uses multiply-by-31 accumulation over fields that equals also compares, so equal instances
   * hash equally.
   */
  override fun hashCode(): Int {
    var result = pillBackgroundColor.hashCode()
    result = 31 * result + pillForegroundColor.hashCode()
    result = 31 * result + selectedItemBackgroundColor.hashCode()
    result = 31 * result + selectedItemForegroundColor.hashCode()
    result = 31 * result + unselectedItemBackgroundColor.hashCode()
    result = 31 * result + unselectedItemForegroundColor.hashCode()
    result = 31 * result + selectedItemForegroundColor.hashCode()
    result = 31 * result + unselectedItemForegroundColor.hashCode()
    return result
  }
}
