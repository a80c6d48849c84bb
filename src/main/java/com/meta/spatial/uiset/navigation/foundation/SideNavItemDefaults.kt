/*
 * Builds side navigation item colors from the current SpatialTheme color scheme. Both colors
 * overloads start from the same scheme-derived defaults, and the one with parameters hands its
 * arguments to SideNavItemColors.copy, which keeps any default whose argument is
 * Color.Unspecified.
 */
package com.meta.spatial.uiset.navigation.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

object SideNavItemDefaults {
  @Composable
  fun colors() = getDefaultSlideNavItemColors(SpatialTheme.colorScheme)

  /**
   * Arguments are passed by position, so their order must match copy's parameter order; passing
   * only selectedPrimaryColor leaves the other five at the scheme defaults.
   */
  @Composable
  fun colors(
      selectedBackgroundColor: Color = Color.Unspecified,
      selectedPrimaryColor: Color = Color.Unspecified,
      selectedSecondaryColor: Color = Color.Unspecified,
      unselectedBackgroundColor: Color = Color.Unspecified,
      unselectedPrimaryColor: Color = Color.Unspecified,
      unselectedSecondaryColor: Color = Color.Unspecified
  ) =
      getDefaultSlideNavItemColors(SpatialTheme.colorScheme)
          .copy(
              selectedBackgroundColor,
              selectedPrimaryColor,
              selectedSecondaryColor,
              unselectedBackgroundColor,
              unselectedPrimaryColor,
              unselectedSecondaryColor
          )

  /**
   * Only the background differs by state, pressed when selected and transparent otherwise.
   */
  private fun getDefaultSlideNavItemColors(colorScheme: SpatialColorScheme): SideNavItemColors =
      SideNavItemColors(
          selectedBackgroundColor = colorScheme.pressed,
          selectedPrimaryColor = colorScheme.primaryAlphaBackground,
          selectedSecondaryColor = colorScheme.secondaryAlphaBackground,
          unselectedBackgroundColor = Color.Transparent,
          unselectedPrimaryColor = colorScheme.primaryAlphaBackground,
          unselectedSecondaryColor = colorScheme.secondaryAlphaBackground
      )
}
