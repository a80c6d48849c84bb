/*
 * Adjusts panel config options by render mode. Mesh clears the layer config, while Layer, the
 * default, builds a LayerConfig and copies the blend type and the feathered-edge flag.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.LayerConfig
import com.meta.spatial.runtime.PanelConfigOptions

data class UIPanelRenderOptions(
    public val renderMode: PanelRenderMode = PanelRenderMode.Layer(),
) : PanelConfigOptionsModifier {

  override fun applyTo(options: PanelConfigOptions) {
    when (val mode = renderMode) {
      is PanelRenderMode.Mesh -> options.layerConfig = null
      is PanelRenderMode.Layer -> {
        // Null filters become 0.
        options.layerConfig = LayerConfig(filters = mode.filters ?: 0)
        options.layerBlendType = mode.layerBlendType
        options.enableLayerFeatheredEdge = mode.enableLayerFeatheredEdge
      }
    }
  }
}
