package com.meta.spatial.uiset.button.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

/** Contains default values used by UISet bordered button composables. */
public object BorderedButtonDefaults {

  /** Create a [BorderedButtonColors]. */
  @Composable
  public fun colors(): BorderedButtonColors =
      getDefaultBorderedButtonColors(SpatialTheme.colorScheme)

  /**
   * Create a [BorderedButtonColors].
   *
   * @param backgroundColor the background color of the button content when this button is enabled.
   * @param foregroundColor the content color of this button when this button is enabled.
   */
  @Composable
  public fun colors(
      backgroundColor: Color = Color.Transparent,
      foregroundColor: Color = SpatialTheme.colorScheme.primaryAlphaBackground,
  ): BorderedButtonColors =
      BorderedButtonDefaults.getDefaultBorderedButtonColors(SpatialTheme.colorScheme).copy(
          backgroundColor = backgroundColor,
          foregroundColor = foregroundColor,
      )

  // The foreground is read from the current theme rather than from the given scheme.
  @Composable
  private fun getDefaultBorderedButtonColors(scheme: SpatialColorScheme): BorderedButtonColors =
      BorderedButtonColors(
          backgroundColor = Color.Transparent,
          foregroundColor = SpatialTheme.colorScheme.primaryAlphaBackground,
      )

  /** Colors of the outline of the button. */
  @Composable
  public fun borderColor(): Color = SpatialTheme.colorScheme.primaryAlphaBackground
}
