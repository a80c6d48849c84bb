/*
 * Builds the cross icon on first read and reuses that vector after.
 */
package com.meta.spatial.uiset.theme.icons.regular

import androidx.compose.ui.graphics.vector.ImageVector
import com.meta.spatial.uiset.theme.icons.SpatialIcons

private val cachedClose by lazy {
  strokeIcon("Regular.close") {
    moveTo(6f, 6f)
    lineTo(18f, 18f)
    // moveTo starts a second subpath, so the diagonals are not joined.
    moveTo(18f, 6f)
    lineTo(6f, 18f)
  }
}

/** A cross. */
val SpatialIcons.Regular.close: ImageVector
  get() = cachedClose
