/*
 * Enumerates face sidedness, each constant carrying a fixed integer encoding 0 to 2.
 */
package com.meta.spatial.runtime

public enum class MaterialSidedness(val encoding: Int) {
  FRONT_SIDED(0),
  BACK_SIDED(1),
  DOUBLE_SIDED(2)
}
