/*
 * Exposes two material aliases that resolve lazily, on first access, to existing flat color
 * materials.
 */
package com.meta.spatial.toolkit

public abstract class OrganicMaterials private constructor() {
  public companion object {
    public val GRASS: Material by
        lazy {
          FlatColorMaterials.GREEN
        }

    public val WOOD: Material by
        lazy {
          FlatColorMaterials.BURLYWOOD
        }
  }
}
