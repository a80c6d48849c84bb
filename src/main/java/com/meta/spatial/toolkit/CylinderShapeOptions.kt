package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelShapeType

/** Options to define a cylindrical shape. */
public data class CylinderShapeOptions(
    /** Radius of the cylinder surface to render on. */
    val radius: Float = 5f, // in meters
    /** Width of the cylinder shape, in meters. */
    val width: Float = 1f, // in meters
    /** Vertical capture height of the cylinder shape, in meters. */
    val height: Float = 0.75f, // in meters
) : PanelConfigOptionsModifier, UIPanelShapeOptions, MediaPanelShapeOptions {

    /** Apply this shape config to [PanelConfigOptions]. For advanced Kotlin custom panel setup only. */
    override fun applyTo(options: PanelConfigOptions) {
      options.includeGlass = false
      options.panelShapeType = PanelShapeType.CYLINDER
      // All five fields are overwritten, replacing whatever shape settings were applied earlier.
      options.radiusForCylinderOrSphere = radius
      // DpPerMeterDisplayOptions reads these width and height values, so apply this first.
      options.width = width
      options.height = height
    }
}
