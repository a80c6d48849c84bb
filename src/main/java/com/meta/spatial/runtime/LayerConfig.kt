package com.meta.spatial.runtime

/**
 * Common shared configuration properties for layers and passthrough
 *
 * @property alphaBlend If non-null overrides RGBA blend settings
 * @property zIndex Order of layer relative to n-1 layer (bottom to top)
 * @property secure Whether the layer is secured for protected content
 * @property filters Layer compositor filters to apply
 */
open class LayerConfig(
    var alphaBlend: LayerAlphaBlend? = null, // If non null overrides RGBA blend settings
    var colorScaleBias: LayerColorScaleBias? = null,
    var zIndex: Int = 0, // Order of layer relative to n-1 layer (bottom to top)
    var secure: Boolean = false, // Whether the layer is secured for protected content
    // Refer to LayerFilters for filters that can be combined to apply two or more filters, such as: LayerFilters.DEFAULT_QUALITY
    var filters: LayerCompositionFilter = 0, // Layer compositor filters to apply
)
