/*
 * Builds the error icon lazily and returns the same vector on each read.
 */
package com.meta.spatial.uiset.theme.icons.regular

import androidx.compose.ui.graphics.vector.ImageVector
import com.meta.spatial.uiset.theme.icons.SpatialIcons

private val cachedErrorCircle by lazy {
  strokeIcon("Regular.ErrorCircle") {
    moveTo(3f, 12f)
    arcTo(9f, 9f, 0f, false, true, 21f, 12f)
    arcTo(9f, 9f, 0f, false, true, 3f, 12f)
    close()
    moveTo(12f, 7.5f)
    lineTo(12f, 12.5f)
    // A zero-length line, drawn with the round cap, shows as the dot.
    moveTo(12f, 16.5f)
    lineTo(12f, 16.5f)
  }
}

/** An exclamation mark in a circle. */
val SpatialIcons.Regular.ErrorCircle: ImageVector
  get() = cachedErrorCircle
