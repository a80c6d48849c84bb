package com.meta.spatial.runtime

import kotlin.math.PI

/**
 * Configuration for an equirectangular (360°/180°) panel on a layer.
 *
 * Deprecated: Use [PanelConfigOptions.panelShapeType] instead.
 *
 * Equirectangular panels map content onto a spherical surface. The viewing angles control how
 * much of the sphere is visible.
 *
 * @property radius Radius of the sphere.
 * @property centralHorizontalAngle Central horizontal viewing angle in radians. Default is 2π
 *   (full 360° horizontal view).
 * @property upperVerticalAngle Upper vertical viewing angle in radians. Default is π/2 (90°
 *   above center).
 * @property lowerVerticalAngle Lower vertical viewing angle in radians. Default is -π/2 (90°
 *   below center).
 */
@Deprecated(message = "Use PanelConfigOptions.panelShapeType instead", replaceWith = ReplaceWith("LayerConfig"))
public class EquirectLayerConfig(
    public var radius: Float,
    public var centralHorizontalAngle: Float = (2 * PI).toFloat(),
    public var upperVerticalAngle: Float = (PI / 2).toFloat(),
    public var lowerVerticalAngle: Float = (-PI / 2).toFloat(),
    alphaBlend: LayerAlphaBlend? = null,
    colorScaleBias: LayerColorScaleBias? = null,
    zIndex: Int = 0
) : LayerConfig(alphaBlend, colorScaleBias, zIndex)
