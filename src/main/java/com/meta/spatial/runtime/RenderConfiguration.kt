/*
 * Render settings holding a suggested render size scale, which defaults to 1.0.
 */
package com.meta.spatial.runtime

data class RenderConfiguration(
    val suggestRenderSizeScale: Float = 1.0f,
)
