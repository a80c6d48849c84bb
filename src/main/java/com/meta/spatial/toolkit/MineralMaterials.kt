/*
 * Provides two shared, equally rough materials, GRANITE and GRAVEL, each built lazily on first
 * access with a base color taken from FlatColorMaterials.
 */
package com.meta.spatial.toolkit

/** Materials representing minerals. */
sealed class MineralMaterials {
  companion object {
    val GRANITE: Material by lazy {
      Material().apply {
        baseColor = FlatColorMaterials.DIMGRAY.baseColor
        roughness = 0.8f
      }
    }

    val GRAVEL: Material by lazy {
      Material().apply {
        baseColor = FlatColorMaterials.GAINSBORO.baseColor
        roughness = 0.8f
      }
    }
  }
}
