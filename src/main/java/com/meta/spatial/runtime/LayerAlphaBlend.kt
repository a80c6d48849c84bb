/*
 * Data class pairing source and destination blend factors, set separately for color and alpha.
 */
package com.meta.spatial.runtime

data class LayerAlphaBlend(
    val sourceFactorColor: BlendFactor,
    val destinationFactorColor: BlendFactor,
    val sourceFactorAlpha: BlendFactor,
    val destinationFactorAlpha: BlendFactor,
)
