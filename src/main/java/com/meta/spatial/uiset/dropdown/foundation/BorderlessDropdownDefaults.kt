/*
 * Builds BorderlessDropdownColors from the current SpatialTheme color scheme. Both colors
 * overloads are composable and start from the same theme-based defaults. The parameterised one
 * then replaces a default only where the caller passed a specified color, so callers override
 * single colors and inherit the rest.
 */
package com.meta.spatial.uiset.dropdown.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

object BorderlessDropdownDefaults {
  @Composable
  fun colors(): BorderlessDropdownColors =
      getDefaultBorderlessDropdownColors(SpatialTheme.colorScheme)

  /**
   * Arguments left at Color.Unspecified fall back to the default through takeOrElse. For example,
   * colors(pillBackgroundColor = Color.Red) gives a red pill with the other five colors from the
   * theme. Arguments go to copy by position, so their order must match copy's. A call with no
   * arguments resolves to the overload above, which has no defaulted parameters.
   */
  @Composable
  fun colors(
      pillBackgroundColor: Color = Color.Unspecified,
      pillForegroundColor: Color = Color.Unspecified,
      selectedItemBackgroundColor: Color = Color.Unspecified,
      selectedItemForegroundColor: Color = Color.Unspecified,
      unselectedItemBackgroundColor: Color = Color.Unspecified,
      unselectedItemForegroundColor: Color = Color.Unspecified,
  ): BorderlessDropdownColors =
      getDefaultBorderlessDropdownColors(SpatialTheme.colorScheme).let { d ->
        d.copy(
            pillBackgroundColor.takeOrElse { d.pillBackgroundColor },
            pillForegroundColor.takeOrElse { d.pillForegroundColor },
            selectedItemBackgroundColor.takeOrElse { d.selectedItemBackgroundColor },
            selectedItemForegroundColor.takeOrElse { d.selectedItemForegroundColor },
            unselectedItemBackgroundColor.takeOrElse { d.unselectedItemBackgroundColor },
            unselectedItemForegroundColor.takeOrElse { d.unselectedItemForegroundColor },
        )
      }

  /**
   * The pill and unselected items are transparent with primaryAlphaBackground text. The selected
   * item is always white on black. Only the two foregrounds follow the theme.
   */
  private fun getDefaultBorderlessDropdownColors(
      colorScheme: SpatialColorScheme
  ): BorderlessDropdownColors =
      BorderlessDropdownColors(
          pillBackgroundColor = Color.Transparent,
          pillForegroundColor = colorScheme.primaryAlphaBackground,
          selectedItemBackgroundColor = Color.White,
          selectedItemForegroundColor = Color.Black,
          unselectedItemBackgroundColor = Color.Transparent,
          unselectedItemForegroundColor = colorScheme.primaryAlphaBackground,
      )
}
