/*
 * Builds the check-circle icon on first use and returns that same vector on every later read.
 */
package com.meta.spatial.uiset.theme.icons.regular

import androidx.compose.ui.graphics.vector.ImageVector
import com.meta.spatial.uiset.theme.icons.SpatialIcons

private val cachedCheckCircle by lazy {
  strokeIcon("Regular.CheckCircle") {
    moveTo(3f, 12f)
    // Two radius-9 half arcs make a circle centred at (12,12).
    arcTo(9f, 9f, 0f, false, true, 21f, 12f)
    arcTo(9f, 9f, 0f, false, true, 3f, 12f)
    close()
    moveTo(8f, 12.5f)
    lineTo(11f, 15.5f)
    lineTo(16.5f, 9.5f)
  }
}

/** A check mark in a circle. */
val SpatialIcons.Regular.CheckCircle: ImageVector
  get() = cachedCheckCircle
