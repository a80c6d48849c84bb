package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/** Sets the panel's theme resource, the transparent theme by default. */
open class PanelStyleOptions(
    open val themeResourceId: Int = R.style.SpatialSDKTransparentTheme,
) : PanelConfigOptionsModifier {
  override fun applyTo(options: PanelConfigOptions) {
    // Overwrites the theme, so the last modifier applied decides it.
    options.themeResourceId = this.themeResourceId
  }
}
