/*
 * Builds the downward chevron lazily on first read and returns that one vector afterwards.
 */
package com.meta.spatial.uiset.theme.icons.regular

import androidx.compose.ui.graphics.vector.ImageVector
import com.meta.spatial.uiset.theme.icons.SpatialIcons

private val cachedChevronDown by lazy {
  strokeIcon("Regular.chevronDown") {
    moveTo(6f, 9f)
    // The apex (12,15) sits below both arms' ends.
    lineTo(12f, 15f)
    lineTo(18f, 9f)
  }
}

/** A downward chevron. */
val SpatialIcons.Regular.chevronDown: ImageVector
  get() = cachedChevronDown
