package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/** Sets the panel's layout width and height in pixels. */
data class PixelDisplayOptions(
    val width: Int,
    val height: Int,
) : PanelConfigOptionsModifier, MediaPanelDisplayOptions {
  override fun applyTo(options: PanelConfigOptions) {
    // Both sizes are overwritten, so a later modifier replaces any earlier size.
    options.layoutWidthInPx = width
    options.layoutHeightInPx = height
  }
}
