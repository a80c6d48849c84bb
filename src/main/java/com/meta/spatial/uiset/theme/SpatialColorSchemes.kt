/*
 * Builds the light and dark panel color schemes and exposes a composition local for passing a
 * scheme down the UI tree, with the dark scheme as its default. Each factory call constructs a new
 * SpatialColorScheme. In both schemes, panelMain and panelMainBorder are separate vertical
 * gradients built from the same top and bottom colors. Composables read the current scheme through
 * LocalColorScheme, so a screen switches modes by providing the other factory's result.
 */
package com.meta.spatial.uiset.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * LocalColorScheme can be used to store a [SpatialColorScheme] that can then be retrieved in
 * composables. Defaults to [darkSpatialColorScheme].
 */
public val LocalColorScheme: ProvidableCompositionLocal<SpatialColorScheme> =
    staticCompositionLocalOf {
      // The default is used only when no enclosing provider supplies a scheme. Because the local
      // is static, replacing the provided scheme recomposes everything under the provider, not
      // just the composables that read it.
      darkSpatialColorScheme()
    }

/** [SpatialColorScheme] for Panels in "light mode" */
public fun lightSpatialColorScheme(): SpatialColorScheme {
  // Content and outline roles use RLDSBlack100 and black10 here, where the dark scheme uses
  // RLDSWhite100 and white10. The accent roles use the r80, g80 and b70 colors, against the 50
  // variants in the dark scheme.
  return SpatialColorScheme(
      panelMain =
          Brush.verticalGradient(
              listOf(
                  SpatialColor.RLDSpanelWhiteGradientTop,
                  SpatialColor.RLDSpanelWhiteGradientBottom,
              )
          ),
      panelMainBorder =
          Brush.verticalGradient(
              listOf(
                  SpatialColor.RLDSpanelWhiteGradientTop,
                  SpatialColor.RLDSpanelWhiteGradientBottom,
              )
          ),
      panelContainer = SpatialColor.white100,
      panelContainerOutline = SpatialColor.black10,
      panelOnContainer = SpatialColor.RLDSBlack100,
      panelOnContainerOutline = SpatialColor.black10,
      destructive = SpatialColor.r80,
      onDestructive = SpatialColor.RLDSBlack100,
      destructiveContainer = SpatialColor.RLDSWhite100,
      onDestructiveContainer = SpatialColor.RLDSBlack100,
      primary = SpatialColor.RLDSBlack100,
      onPrimary = SpatialColor.black40,
      primaryContainer = SpatialColor.black30,
      onPrimaryContainer = SpatialColor.RLDSWhite100,
      secondary = SpatialColor.white60,
      onSecondary = SpatialColor.black20,
      secondaryContainer = SpatialColor.black20,
      blue = SpatialColor.b70,
      green = SpatialColor.g80,
      red = SpatialColor.r80,
      shadow = SpatialColor.white30,
      overlay = SpatialColor.RLDSWhite100,
      outline = SpatialColor.black10,
      outlineVariant = SpatialColor.RLDSBlack100,
  )
}

/** [SpatialColorScheme] for Panels in "dark mode" */
public fun darkSpatialColorScheme(): SpatialColorScheme {
  // The destructive, destructiveContainer, onDestructiveContainer, shadow and overlay roles are
  // the same as in the light scheme. Only onDestructive flips, to RLDSWhite100.
  return SpatialColorScheme(
      panelMain =
          Brush.verticalGradient(
              listOf(
                  SpatialColor.RLDSpanelBlackGradientTop,
                  SpatialColor.RLDSpanelBlackGradientBottom,
              )
          ),
      panelMainBorder =
          Brush.verticalGradient(
              listOf(
                  SpatialColor.RLDSpanelBlackGradientTop,
                  SpatialColor.RLDSpanelBlackGradientBottom,
              )
          ),
      panelContainer = SpatialColor.black100,
      panelContainerOutline = SpatialColor.white10,
      panelOnContainer = SpatialColor.RLDSWhite100,
      panelOnContainerOutline = SpatialColor.white10,
      destructive = SpatialColor.r80,
      onDestructive = SpatialColor.RLDSWhite100,
      destructiveContainer = SpatialColor.RLDSWhite100,
      onDestructiveContainer = SpatialColor.RLDSBlack100,
      primary = SpatialColor.RLDSWhite100,
      onPrimary = SpatialColor.white60,
      primaryContainer = SpatialColor.white30,
      onPrimaryContainer = SpatialColor.RLDSBlack100,
      secondary = SpatialColor.black40,
      onSecondary = SpatialColor.white20,
      secondaryContainer = SpatialColor.white20,
      blue = SpatialColor.b50,
      green = SpatialColor.g50,
      red = SpatialColor.r50,
      shadow = SpatialColor.white30,
      overlay = SpatialColor.RLDSWhite100,
      outline = SpatialColor.white10,
      outlineVariant = SpatialColor.RLDSWhite100,
  )
}
