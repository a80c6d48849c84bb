package com.meta.spatial.uiset.button.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

object PrimaryButtonDefaults {

  /**
   * Default colors for the primary button, based on the current [SpatialTheme] color scheme.
   *
   * @return A [PrimaryButtonColors] instance with default values.
   */
  @Composable
  public fun colors(): PrimaryButtonColors {
    return SpatialTheme.colorScheme.getDefaultPrimaryButtonColors()
  }

  /**
   * Allows customizing the button's background and foreground (text/icon) colors. The given
   * values replace the defaults as they are, including [Color.Unspecified].
   *
   * @param backgroundColor The [Color] to use as the button's background. Defaults to
   *   [Color.Unspecified].
   * @param foregroundColor The [Color] to use as the button's content/text color. Defaults to
   *   [Color.Unspecified].
   * @return A [PrimaryButtonColors] instance with the specified values.
   */
  @Composable
  public fun colors(
      backgroundColor: Color = Color.Unspecified,
      foregroundColor: Color = Color.Unspecified
  ): PrimaryButtonColors {
    // A call with no arguments resolves to the zero-parameter overload above. Here both values
    // always go to `copy`, so passing only one leaves the other as Color.Unspecified, not the
    // theme default.
    return SpatialTheme.colorScheme
        .getDefaultPrimaryButtonColors()
        .copy(
            backgroundColor = backgroundColor,
            foregroundColor = foregroundColor,
        )
  }

  /**
   * The foreground comes from the scheme's primaryOpaqueButton, not from a text color.
   */
  private fun SpatialColorScheme.getDefaultPrimaryButtonColors(): PrimaryButtonColors {
    return PrimaryButtonColors(
        backgroundColor = this.primaryButton,
        foregroundColor = this.primaryOpaqueButton,
    )
  }
}
