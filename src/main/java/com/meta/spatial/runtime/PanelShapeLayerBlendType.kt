/*
 * Blend modes that generateSceneMeshCreator maps to alpha modes and shaders.
 */
package com.meta.spatial.runtime

enum class PanelShapeLayerBlendType {
  OPAQUE,
  MASKED,
  ALPHA_BLEND,
}
