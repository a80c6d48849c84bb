package com.meta.spatial.core

/**
 * INTERNAL. The various types of query supported by the underlying engine. At this time, only DSL
 * is supported.
 */
internal enum class QueryType(val encoding: Int) {
  /**
   * This is the same number as QueryOpcode.OR. The two enums are looked up separately.
   */
  DSL(-3);

  companion object {

    private val map = QueryType.values().associateBy(QueryType::encoding)

    /**
     * Throws NoSuchElementException for any encoding other than -3.
     */
    fun fromInt(encoding: Int): QueryType = map.getValue(encoding)
  }
}
