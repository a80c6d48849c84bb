/*
 * A panel display option that, when applied, sets the panel's fraction of screen, which is half by
 * default.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

data class ScreenFractionDisplayOptions(val fraction: Float = 0.5f) :
    PanelConfigOptionsModifier, UIPanelDisplayOptions {
  override fun applyTo(options: PanelConfigOptions) {
    options.fractionOfScreen = fraction
  }
}
