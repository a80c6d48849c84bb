/*
 * Builds the microphone icon on first read and reuses that vector after.
 */
package com.meta.spatial.uiset.theme.icons.regular

import androidx.compose.ui.graphics.vector.ImageVector
import com.meta.spatial.uiset.theme.icons.SpatialIcons

private val cachedMicrophoneOn by lazy {
  strokeIcon("Regular.microphoneOn") {
    moveTo(9f, 6f)
    arcTo(3f, 3f, 0f, false, true, 15f, 6f)
    lineTo(15f, 11f)
    arcTo(3f, 3f, 0f, false, true, 9f, 11f)
    close()
    moveTo(5f, 11f)
    // With sweep false this half arc dips through (12,18), where the stem begins.
    arcTo(7f, 7f, 0f, false, false, 19f, 11f)
    moveTo(12f, 18f)
    lineTo(12f, 21f)
  }
}

/** A microphone. */
val SpatialIcons.Regular.microphoneOn: ImageVector
  get() = cachedMicrophoneOn
