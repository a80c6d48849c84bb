package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelShapeLayerBlendType

/** Possible rendering modes for Panels. */
sealed class PanelRenderMode {

  /** Use this mode to render the panel on a mesh. */
  class Mesh : PanelRenderMode()

  /**
   * Use this mode to render the panel as a layer.
   *
   * @param layerBlendType Sets the blend type of the layer. Defaults to
   *   [PanelShapeLayerBlendType.MASKED].
   * @property enableLayerFeatheredEdge Feathers the edges of the layer. Defaults to `false`.
   * @property filters Optional layer filters.
   */
  data class Layer(
      val layerBlendType: PanelShapeLayerBlendType = PanelShapeLayerBlendType.MASKED,
      val enableLayerFeatheredEdge: Boolean = false,
      val filters: Int? = null,
  ) : PanelRenderMode()
}
