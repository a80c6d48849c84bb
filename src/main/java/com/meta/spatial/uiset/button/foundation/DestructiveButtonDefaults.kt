package com.meta.spatial.uiset.button.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

object DestructiveButtonDefaults {

  /**
   * Default colors for the destructive button, based on the current [SpatialTheme] color scheme.
   *
   * @return A [DestructiveButtonColors] instance with default values.
   */
  @Composable
  public fun colors(): DestructiveButtonColors {
    return SpatialTheme.colorScheme.getDefaultDestructiveButtonColors()
  }

  /**
   * Allows customizing the button's background and foreground (text/icon) colors. The given
   * values replace the defaults as they are, including [Color.Unspecified].
   *
   * @param backgroundColor The [Color] to use as the button's background. Defaults to
   *   [Color.Unspecified].
   * @param foregroundColor The [Color] to use as the button's content/text color. Defaults to
   *   [Color.Unspecified].
   * @return A [DestructiveButtonColors] instance with the specified values.
   */
  @Composable
  public fun colors(
      backgroundColor: Color = Color.Unspecified,
      foregroundColor: Color = Color.Unspecified
  ): DestructiveButtonColors {
    // A call with no arguments resolves to the zero-parameter overload above. Here both values
    // always go to `copy`, so passing only one leaves the other as Color.Unspecified, not the
    // theme default.
    return SpatialTheme.colorScheme
        .getDefaultDestructiveButtonColors()
        .copy(
            backgroundColor = backgroundColor,
            foregroundColor = foregroundColor,
        )
  }

  /**
   * Only the background follows the scheme (negativeButton). The foreground is always Color.White.
   */
  private fun SpatialColorScheme.getDefaultDestructiveButtonColors(): DestructiveButtonColors {
    return DestructiveButtonColors(
        backgroundColor = this.negativeButton,
        foregroundColor = Color.White,
    )
  }
}
