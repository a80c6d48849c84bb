package com.meta.spatial.runtime

/**
 * VertexLayout determines the structure of vertex data used in a mesh. TWO_UV
 * uses two UVs and is useful for panel shaders that require a second UV.
 */
public enum class VertexLayout(public val layout: Int) {
  /**
   * layout carries each constant's integer code, equal to its ordinal here.
   */
  COMPACT(0), TWO_UV(1)
}
