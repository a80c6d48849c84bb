/*
 * Installs the spatial theme for a content tree by providing the colour scheme, typography and
 * shapes through composition locals, along with selection colours and an indication built from the
 * scheme. The Material ripple configuration is set to null so the spatial indication handles hover
 * and press feedback, and body2 becomes the default text style.
 */
package com.meta.spatial.uiset.theme

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.LocalTextStyle
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

const val TextSelectionBackgroundOpacity = 0.4f

/**
 * Defaults read the enclosing theme, so a nested call that overrides one argument keeps the
 * others.
 */
@Composable
fun SpatialTheme(
    scheme: SpatialColorScheme = SpatialTheme.colorScheme,
    typography: SpatialTypography = SpatialTheme.typography,
    shapes: SpatialShapes = SpatialTheme.shapes,
    content: @Composable () -> Unit,
) {
  val textSelectionColors = rememberTextSelectionColors(scheme)
  val spatialIndicator = rememberSpatialIndicator(scheme)

  CompositionLocalProvider(
      LocalColorScheme provides scheme,
      LocalTypography provides typography,
      LocalShapes provides shapes,
      LocalTextSelectionColors provides textSelectionColors,
      LocalIndication provides spatialIndicator,
      LocalRippleConfiguration provides null,
      LocalTextStyle provides typography.body2,
      content = content)
}

@Composable
fun rememberTextSelectionColors(colorScheme: SpatialColorScheme): TextSelectionColors {
  val primaryColor = colorScheme.active
  // Keyed on the colour rather than the scheme, so a new scheme with the same active colour reuses
  // the existing instance.
  return remember(primaryColor) {
    TextSelectionColors(
        handleColor = primaryColor,
        backgroundColor = primaryColor.copy(alpha = TextSelectionBackgroundOpacity),
    )
  }
}

@Composable
fun rememberSpatialIndicator(colorScheme: SpatialColorScheme): IndicationNodeFactory {
  val hoverColor = colorScheme.hover
  val pressedColor = colorScheme.pressed
  // Rebuilt only when the hover or pressed colour changes.
  return remember(hoverColor, pressedColor) {
    SpatialIndicationNodeFactory(hoverColor, pressedColor)
  }
}
