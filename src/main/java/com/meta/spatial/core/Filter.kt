package com.meta.spatial.core

class Filter {
  companion object {
    /**
     * Constructs an OR filter from a list of selection filters. An OR filter matches entities that
     * satisfy at least one of the input filters.
     *
     * @param items An array of `IntArray` elements, each representing a selection filter
     *   condition.
     * @return An `IntArray` representing the constructed OR filter.
     */
    fun or(vararg items: IntArray): IntArray {
      // Layout is [opcode, child count, children concatenated]; e.g. two children of 5 ints give
      // 12 ints: [OR, 2, first five, second five].
      var selectionFilterArray = items
      var size = 0
      // With no items the result is just [OR, 0].
      for (o in selectionFilterArray) size += o.size
      var index = 2
      var orFilter = IntArray(size + 2)
      orFilter[0] = FilterOpcode.OR.encoding
      orFilter[1] = selectionFilterArray.size
      for (arr in selectionFilterArray) {
        System.arraycopy(arr, 0, orFilter, index, arr.size)
        index += arr.size
      }
      return orFilter
    }

    /**
     * Constructs an AND filter from a list of selection filters. An AND filter matches entities
     * that satisfy all of the input filters.
     *
     * @param items An array of `IntArray` elements, each representing a selection filter
     *   condition.
     * @return An `IntArray` representing the constructed AND filter.
     */
    fun and(vararg items: IntArray): IntArray {
      // Same layout as or(), with AND as the opcode.
      var selectionFilterArray = items
      var size = 0
      for (o in selectionFilterArray) size += o.size
      var index = 2
      var andFilter = IntArray(size + 2)
      andFilter[0] = FilterOpcode.AND.encoding
      andFilter[1] = selectionFilterArray.size
      for (arr in selectionFilterArray) {
        System.arraycopy(arr, 0, andFilter, index, arr.size)
        index += arr.size
      }
      return andFilter
    }

    /**
     * Constructs a NOT filter from a selection filter. A NOT filter matches entities that do not
     * satisfy the input filter.
     *
     * @param arr An `IntArray` representing a selection filter condition.
     * @return An `IntArray` representing the constructed NOT filter.
     */
    fun not(arr: IntArray): IntArray {
      var notFilter = IntArray(arr.size + 2)
      notFilter[0] = FilterOpcode.NOT.encoding
      // The count is always 1 because NOT wraps exactly one child.
      notFilter[1] = 1
      System.arraycopy(arr, 0, notFilter, 2, arr.size)
      return notFilter
    }

    /**
     * Constructs a condition filter from a FilterFunctionInfo object. This filter matches entities
     * based on a specific condition defined by the FilterFunctionInfo object.
     *
     * @param filterFunctionInfo An instance of FilterFunctionInfo encapsulating the filtering criteria.
     * @return An `IntArray` representing the constructed condition filter.
     */
    fun condition(filterFunctionInfo: FilterFunctionInfo): IntArray {
      // The five fields are emitted in this fixed order with no opcode or count header.
      return intArrayOf(
          filterFunctionInfo.attrType,
          filterFunctionInfo.attrId,
          filterFunctionInfo.propId,
          filterFunctionInfo.contId,
          filterFunctionInfo.contValueIndex,
      )
    }
  }
}
