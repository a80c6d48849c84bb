/*
 * Adds a cylinder radius to base layer settings and derives a panel's arc angle and aspect ratio.
 */
package com.meta.spatial.runtime

import kotlin.math.PI
import kotlin.math.min

@Deprecated("Use PanelConfigOptions.panelShapeType instead")
class CylinderLayerConfig(
    var radius: Float,
    alphaBlend: LayerAlphaBlend? = null,
    colorScaleBias: LayerColorScaleBias? = null,
    zIndex: Int = 0
) : LayerConfig(alphaBlend, colorScaleBias, zIndex) {
  /**
   * Radians as width over radius, capped at pi; width 2, radius 1 gives 2.
   */
  fun getCentralAngle(config: PanelShapeConfig): Float =
      min(config.width / radius, PI.toFloat())

  fun getAspectRatio(config: PanelShapeConfig) = config.width / config.height
}
