package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelShapeType

/** Options for a flat, rectangular (quad) panel shape. */
public data class QuadShapeOptions(
  /**
   * The width of the panel, which combined with [height] determines the aspect ratio
   * of the panel.
   */
  val width: Float = 1f,

  /**
   * The height of the panel, which combined with [width] determines the aspect ratio
   * of the panel.
   */
  val height: Float = 0.75f,

  ) : PanelConfigOptionsModifier, UIPanelShapeOptions, MediaPanelShapeOptions {
  /**
   * Overwrites the shape type, size and glass flag on the shared options, so the shape modifier
   * applied last decides these fields.
   */
  override fun applyTo(options: PanelConfigOptions) {
    options.includeGlass = false
    options.panelShapeType = PanelShapeType.QUAD
    options.width = width
    options.height = height
  }
}
