package com.meta.spatial.runtime

/**
 * Data type of a custom material attribute; id is the integer code passed to native.
 */
public enum class SceneMaterialDataType(public val id: Int) {
  Vector4(0)
}
