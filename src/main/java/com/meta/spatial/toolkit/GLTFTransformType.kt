/*
 * Defines four GLTF transform kinds: NONE, LOCAL, GLOBAL and UNDEFINED.
 */
package com.meta.spatial.toolkit

public enum class GLTFTransformType {
  NONE,
  LOCAL,
  GLOBAL,
  UNDEFINED,
}
