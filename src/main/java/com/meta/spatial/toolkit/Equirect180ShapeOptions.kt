package com.meta.spatial.toolkit

import com.meta.spatial.runtime.EquirectLayerConfig
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelShapeType
import kotlin.math.PI

/**
 * PanelRegistration.createOptions.shape = Equirect180ShapeOptions(...) Provides Spherical 180
 * (hemispherical half dome) shaped geometry for a UiPanel using an equirectangular source.
 *
 * This configures the panel geometry to a 180-degree hemisphere, mapping a 2D image on the inner
 * surface of a virtual hemispherical canvas. The equirect region defaults to full-frame UVs and
 * full angular span for the hemisphere.
 *
 * @constructor Creates an Equirect180 spherical shape configuration.
 * @param radius Radius of the hemisphere in meters. Defaults to 5f meters.
 */
data class Equirect180ShapeOptions(val radius: Float = 5.0f) :
    PanelConfigOptionsModifier, MediaPanelShapeOptions {
  override fun applyTo(options: PanelConfigOptions) {
    // Glass is turned off for this shape.
    options.includeGlass = false
    options.panelShapeType = PanelShapeType.EQUIRECT180
    options.radiusForCylinderOrSphere = radius
    // A layer config is replaced only if one is already set. The angles passed are π, π/2 and −π/2
    // radians (180°, +90°, −90°).
    if (options.layerConfig != null) {
      val config = EquirectLayerConfig(radius, PI.toFloat(), (PI / 2).toFloat(), -(PI / 2).toFloat())
      // These copies carry blending, color scale/bias, z-index, secure and filters over from the
      // previous config.
      config.alphaBlend = options.layerConfig!!.alphaBlend
      config.colorScaleBias = options.layerConfig!!.colorScaleBias
      config.zIndex = options.layerConfig!!.zIndex
      config.secure = options.layerConfig!!.secure
      config.filters = options.layerConfig!!.filters
      options.layerConfig = config
    }
  }
}
