package com.meta.spatial.toolkit

import com.meta.spatial.runtime.EquirectLayerConfig
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelShapeType

/**
 * A ShapeOptions property to enable 360 equirectangular media on a panel.
 */
public data class Equirect360ShapeOptions(
    /**
     * Radius of the sphere used to display the video.
     */
    val radius: Float = 5f,
) : PanelConfigOptionsModifier, MediaPanelShapeOptions {

  override fun applyTo(options: PanelConfigOptions) {
    options.includeGlass = false
    options.panelShapeType = PanelShapeType.EQUIRECT
    options.radiusForCylinderOrSphere = radius

    // A layer config is replaced only when the panel already has one; a panel without one is left
    // without a layer config.
    if (options.layerConfig != null) {
      // full horizontal circle, from straight up to straight down
      val newConfig = EquirectLayerConfig(radius, 6.2831855f, 1.5707964f, -1.5707964f)
      // Blend, color scale bias, z-index, secure and filter settings carry over from the old
      // layer. Any other field keeps the EquirectLayerConfig default.
      newConfig.alphaBlend = options.layerConfig!!.alphaBlend
      newConfig.colorScaleBias = options.layerConfig!!.colorScaleBias
      newConfig.zIndex = options.layerConfig!!.zIndex
      newConfig.secure = options.layerConfig!!.secure
      newConfig.filters = options.layerConfig!!.filters
      options.layerConfig = newConfig
    }
  }
}
