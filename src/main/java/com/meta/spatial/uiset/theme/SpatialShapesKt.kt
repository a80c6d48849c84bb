/*
 * Supplies the current shapes to composables, and falls back to a default SpatialShapes when no
 * provider sets one.
 */
package com.meta.spatial.uiset.theme

import androidx.compose.runtime.staticCompositionLocalOf

val LocalShapes = staticCompositionLocalOf { SpatialShapes() }
