package com.meta.spatial.uiset.card.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.meta.spatial.uiset.theme.SpatialColor
import com.meta.spatial.uiset.theme.LocalColorScheme

/** Object holding default values, colors, and configurations for `Card` components. */
object CardDefaults {

  /**
   * Provides the default color scheme for a primary card.
   *
   * @return A [CardColors] instance containing colors specific to the primary card variant.
   */
  @Composable
  fun primaryCardColors(): CardColors =
      CardColors(
          backgroundColor = LocalColorScheme.current.primaryButton,
          contentColor = SpatialColor.black100,
          borderColor = Color.Transparent)

  /**
   * Provides the default color scheme for a secondary card.
   *
   * @return A [CardColors] instance containing colors specific to the secondary card variant.
   */
  @Composable
  fun secondaryCardColors(): CardColors =
      CardColors(
          backgroundColor = LocalColorScheme.current.secondaryButton,
          contentColor = LocalColorScheme.current.primaryAlphaBackground,
          borderColor = Color.Transparent)

  /**
   * Provides the default color scheme for an outlined card.
   *
   * @return A [CardColors] instance containing colors specific to the outlined card variant.
   */
  @Composable
  fun outlinedCardColors(): CardColors =
      CardColors(
          backgroundColor = Color.Transparent,
          contentColor = LocalColorScheme.current.primaryAlphaBackground,
          borderColor = LocalColorScheme.current.secondaryAlphaBackground)
}
