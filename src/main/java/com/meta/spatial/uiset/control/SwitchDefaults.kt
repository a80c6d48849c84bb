package com.meta.spatial.uiset.control

import androidx.compose.runtime.Composable
import com.meta.spatial.uiset.theme.SpatialTheme

/** Theme-based defaults for [SpatialSwitch]. */
object SwitchDefaults {
  /**
   * Checked: primaryButton track with a primaryOpaqueButton thumb carrying a primaryButton check.
   * Unchecked: secondaryButton track with a primaryAlphaBackground thumb. The border follows the
   * track.
   */
  @Composable
  fun colors(): SwitchColors {
    val scheme = SpatialTheme.colorScheme
    return SwitchColors(
        checkedTrackColor = scheme.primaryButton,
        uncheckedTrackColor = scheme.secondaryButton,
        checkedThumbColor = scheme.primaryOpaqueButton,
        uncheckedThumbColor = scheme.primaryAlphaBackground,
        checkedBorderColor = scheme.primaryButton,
        uncheckedBorderColor = scheme.secondaryButton,
        checkedIconColor = scheme.primaryButton,
        uncheckedIconColor = scheme.primaryAlphaBackground,
    )
  }
}
