/*
 * Enumerates attribute value kinds; fromIndex turns an ordinal back into its constant.
 */
package com.meta.spatial.core

internal enum class AttributePrimitive {
  DEFAULT,
  INT,
  LONG,
  FLOAT,
  STRING,
  UUID,
  VECTOR2,
  VECTOR3,
  VECTOR4,
  POSE,
  TUPLE,
  MAP,
  ENTITY,
  TIME,
  URI;

  companion object {
    private val cachedValues = values()

    /**
     * An index outside 0..14 throws ArrayIndexOutOfBoundsException; for example, 1 gives INT.
     */
    fun fromIndex(index: Int): AttributePrimitive {
      return cachedValues[index]
    }
  }
}
