/*
 * Texture sampling settings. The defaults are linear filtering and mip blending, repeat wrapping
 * on both axes and no LOD bias.
 */
package com.meta.spatial.runtime

data class SamplerConfig(
    val minFilter: Filter = Filter.LINEAR,
    val magFilter: Filter = Filter.LINEAR,
    val mipmapMode: Filter = Filter.LINEAR,
    val addressModeU: AddressMode = AddressMode.REPEAT,
    val addressModeV: AddressMode = AddressMode.REPEAT,
    val lodBias: Float = 0.0f
)
