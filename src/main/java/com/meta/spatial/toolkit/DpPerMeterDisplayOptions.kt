package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelShapeType

/**
 * Display options to setup a panel at dp/meter level.
 *
 * Will work with [PanelShapeType.QUAD] and [PanelShapeType.CYLINDER] shapes.
 */
public data class DpPerMeterDisplayOptions(
    /**
     * Number of dp to use per meter.
     * - 250.0f : A square quad of 1024x1024 pixels will display a physical square of 4.1x4.1m
     * - 500.0f : A square quad of 1024x1024 pixels will display a physical square of 2.05x2.05m
     */
    val dpPerMeter: Float = 500.0f,
    /** Resolution scale to apply to texture size (default 1.0). */
    val resolutionScale: Float = 1.0f,
) : PanelConfigOptionsModifier, UIPanelDisplayOptions {

  /** Apply this display config to [PanelConfigOptions]. For advanced Kotlin custom panel setup only. */
  override fun applyTo(options: PanelConfigOptions) {
    // The shape must already be set by an earlier modifier. Otherwise this throws
    // IllegalArgumentException.
    require(
        options.panelShapeType == PanelShapeType.QUAD ||
            options.panelShapeType == PanelShapeType.CYLINDER) {
          "DpPerMeterDisplay can only be used with Quad or Cylinder shapes"
        }
    // For example, a 1 m × 0.75 m panel at 500 dp per meter gets 500 × 375 dp.
    options.layoutWidthInDp = options.width * this.dpPerMeter
    options.layoutHeightInDp = options.height * this.dpPerMeter
    // toInt() truncates, e.g. 288 × 1.1 = 316.8 becomes 316.
    options.layoutDpi = (DpDisplayOptions.DEFAULT_DPI * resolutionScale).toInt()
  }
}
