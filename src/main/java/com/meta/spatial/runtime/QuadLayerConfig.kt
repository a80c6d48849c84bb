/*
 * Deprecated layer config that passes alpha blend, color scale/bias and z-index unchanged to
 * LayerConfig.
 */
package com.meta.spatial.runtime

@Deprecated(message = "Use PanelConfigOptions.panelShapeType instead")
class QuadLayerConfig(
    alphaBlend: LayerAlphaBlend? = null,
    colorScaleBias: LayerColorScaleBias? = null,
    zIndex: Int = 0
) : LayerConfig(alphaBlend, colorScaleBias, zIndex)
