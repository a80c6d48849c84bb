package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/**
 * Display options to setup a panel at dp level.
 *
 * Both width and height are in dp.
 */
public data class DpDisplayOptions(
    /** Width is in dp. */
    val width: Float,
    /** Height is in dp. */
    val height: Float,
    /** DPI of the layout. */
    val dpi: Int = DEFAULT_DPI,
) : PanelConfigOptionsModifier, UIPanelDisplayOptions {

  /** Apply this display config to [PanelConfigOptions]. For advanced Kotlin custom panel setup only. */
  override fun applyTo(options: PanelConfigOptions) {
    // Width and height are passed through unchanged as dp.
    options.layoutWidthInDp = width
    options.layoutHeightInDp = height
    options.layoutDpi = dpi
  }

  internal companion object {
    /**
     * DpPerMeterDisplayOptions scales this base value by its resolutionScale, e.g. 288 × 1.5 =
     * 432.
     */
    internal const val DEFAULT_DPI = 288
  }
}
