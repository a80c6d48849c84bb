package com.meta.spatial.uiset.button.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

object TextTileButtonDefaults {

  /**
   * Creates a set of default colors for a text tile button using the default color scheme from the
   * [SpatialTheme].
   *
   * @return A [TextTileButtonColors] instance containing a set of the default colors.
   */
  @Composable
  fun colors(): TextTileButtonColors {
    // Reads the scheme from the current composition, so the result follows whichever SpatialTheme
    // encloses the caller. It matches colors() called with every argument left as
    // Color.Unspecified.
    return defaultTextTileButtonColors(SpatialTheme.colorScheme)
  }

  /**
   * Creates a set of customizable colors for a text tile button.
   *
   * This composable function allows users to define the colors used by the text tile button in its
   * different states (selected/unselected). It utilizes the default color scheme from the
   * [SpatialTheme] as a base and applies any provided color overrides.
   *
   * @param selectedBackgroundColor The background color when the button is in a selected state.
   * @param selectedPrimaryColor The primary text color when the button is in a selected state.
   * @param selectedSecondaryColor The secondary text color when the button is in a selected state.
   * @param unselectedBackgroundColor The background color when the button is in an unselected
   *   state.
   * @param unselectedPrimaryColor The primary text color when the button is in an unselected state.
   * @param unselectedSecondaryColor The secondary text color when the button is in an unselected
   *   state.
   * @return A [TextTileButtonColors] instance containing the specified colors or defaults from the
   *   theme.
   */
  @Composable
  fun colors(
      selectedBackgroundColor: Color = Color.Unspecified,
      selectedPrimaryColor: Color = Color.Unspecified,
      selectedSecondaryColor: Color = Color.Unspecified,
      unselectedBackgroundColor: Color = Color.Unspecified,
      unselectedPrimaryColor: Color = Color.Unspecified,
      unselectedSecondaryColor: Color = Color.Unspecified,
  ): TextTileButtonColors =
      defaultTextTileButtonColors(SpatialTheme.colorScheme)
          .copy(
              selectedBackgroundColor = selectedBackgroundColor,
              selectedPrimaryColor = selectedPrimaryColor,
              selectedSecondaryColor = selectedSecondaryColor,
              unselectedBackgroundColor = unselectedBackgroundColor,
              unselectedPrimaryColor = unselectedPrimaryColor,
              unselectedSecondaryColor = unselectedSecondaryColor,
          )

  /**
   * Selected tiles take the button colors for the background and the opaque colors for text.
   * Unselected tiles take the secondary button background and the alpha-background text colors.
   * Takes the scheme as a parameter, so both colors overloads build the same base before any
   * override.
   */
  private fun defaultTextTileButtonColors(scheme: SpatialColorScheme): TextTileButtonColors {
    return TextTileButtonColors(
        selectedBackgroundColor = scheme.primaryButton,
        selectedPrimaryColor = scheme.primaryOpaqueButton,
        selectedSecondaryColor = scheme.secondaryOpaqueButton,
        unselectedBackgroundColor = scheme.secondaryButton,
        unselectedPrimaryColor = scheme.primaryAlphaBackground,
        unselectedSecondaryColor = scheme.secondaryAlphaBackground,
    )
  }
}
