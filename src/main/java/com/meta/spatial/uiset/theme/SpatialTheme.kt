/*
 * Gives composables read access to the colour scheme, typography and shapes that the SpatialTheme
 * composable provides, or to each local's default outside it.
 */
package com.meta.spatial.uiset.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object SpatialTheme {
  val colorScheme
    @Composable @ReadOnlyComposable get() = LocalColorScheme.current
  val typography
    @Composable @ReadOnlyComposable get() = LocalTypography.current
  val shapes
    @Composable @ReadOnlyComposable get() = LocalShapes.current
}
