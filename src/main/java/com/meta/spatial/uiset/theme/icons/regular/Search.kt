/*
 * Builds the magnifying-glass icon lazily and reuses that vector on each read.
 */
package com.meta.spatial.uiset.theme.icons.regular

import androidx.compose.ui.graphics.vector.ImageVector
import com.meta.spatial.uiset.theme.icons.SpatialIcons

private val cachedSearch by lazy {
  strokeIcon("Regular.search") {
    moveTo(4f, 10.5f)
    arcTo(6.5f, 6.5f, 0f, false, true, 17f, 10.5f)
    arcTo(6.5f, 6.5f, 0f, false, true, 4f, 10.5f)
    close()
    // The handle starts on the lens rim, 6.5 from its centre (10.5,10.5).
    moveTo(15.1f, 15.1f)
    lineTo(20f, 20f)
  }
}

/** A magnifying glass. */
val SpatialIcons.Regular.search: ImageVector
  get() = cachedSearch
