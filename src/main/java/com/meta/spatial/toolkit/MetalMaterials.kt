/*
 * Provides three shared metal presets, each built on first access, fully metallic with roughness
 * 0.05 and a base color taken from FlatColorMaterials.
 */
package com.meta.spatial.toolkit

sealed class MetalMaterials {
  companion object {
    val GOLD: Material by lazy {
      Material().apply {
        baseColor = FlatColorMaterials.GOLD.baseColor
        metallic = 1.0f
        roughness = 0.05f
      }
    }

    val SILVER: Material by lazy {
      Material().apply {
        baseColor = FlatColorMaterials.SILVER.baseColor
        metallic = 1.0f
        roughness = 0.05f
      }
    }

    val STEEL: Material by lazy {
      Material().apply {
        baseColor = FlatColorMaterials.STEELBLUE.baseColor
        metallic = 1.0f
        roughness = 0.05f
      }
    }
  }
}
