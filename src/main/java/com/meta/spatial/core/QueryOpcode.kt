/*
 * Gives each query operation a negative integer code, and fromInt maps a code back to its opcode.
 */
package com.meta.spatial.core

internal enum class QueryOpcode(val encoding: Int) {
  CHANGED(-1),
  HAS(-2),
  OR(-3),
  AND(-4),
  CHANGED_SINCE(-5),
  CHILDREN_OF(-6),
  HAS_CHANGED_SINCE(-7);

  companion object {

    private val map = QueryOpcode.values().associateBy(QueryOpcode::encoding)

    /**
     * getValue throws NoSuchElementException for an unknown code.
     */
    fun fromInt(encoding: Int): QueryOpcode = map.getValue(encoding)
  }
}
