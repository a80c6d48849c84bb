package com.meta.spatial.uiset.button.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse

import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

/** Contains default values used by UISet borderless button composables. */
public object BorderlessButtonDefaults {

  /** Create a [BorderlessButtonColors]. */
  @Composable
  public fun colors(): BorderlessButtonColors =
      getDefaultBorderlessButtonColors(SpatialTheme.colorScheme)

  /**
   * Create a [BorderlessButtonColors].
   *
   * @param backgroundColor the background color of the button content when this button is enabled.
   * @param foregroundColor the content color of this button when this button is enabled.
   */
  @Composable
  public fun colors(
      backgroundColor: Color = Color.Unspecified,
      foregroundColor: Color = Color.Unspecified,
  ): BorderlessButtonColors =
      getDefaultBorderlessButtonColors(SpatialTheme.colorScheme).let { defaults ->
        defaults.copy(
            backgroundColor = backgroundColor.takeOrElse { defaults.backgroundColor },
            foregroundColor = foregroundColor.takeOrElse { defaults.foregroundColor },
        )
      }

  /**
   * Not composable, so theme values arrive only through the scheme argument. Background is always
   * transparent, so only the foreground follows the scheme. Schemes sharing a
   * primaryAlphaBackground give equal results.
   */
  private fun getDefaultBorderlessButtonColors(
      scheme: SpatialColorScheme
  ): BorderlessButtonColors =
      BorderlessButtonColors(
          backgroundColor = Color.Transparent,
          foregroundColor = scheme.primaryAlphaBackground,
      )
}
