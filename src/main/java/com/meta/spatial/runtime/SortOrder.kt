package com.meta.spatial.runtime

/**
 * SortOrder determines how the engine sorts objects in the Z direction. By
 * default, the engine sorts OPAQUE -> MASKED -> TRANSLUCENT -> POSTPROCESS.
 * `PREPROCESS` enables children to be rendered before their parents and can be
 * useful for implementing custom outline or outer glow effects.
 * `HOLE_PUNCH` requires special shader support.
 */
public enum class SortOrder(public val order: Int) {
  /**
   * Each constant carries a fixed integer in order, equal to its ordinal here, 0 through 5.
   */
  OPAQUE(0),
  MASKED(1),
  TRANSLUCENT(2),
  POSTPROCESS(3),
  PREPROCESS(4),
  HOLE_PUNCH(5)
}
