/*
 * Builds a filter leaf for a time attribute whose Long operand lives in the builder's shared long
 * list.
 */
package com.meta.spatial.core

class ByTimeAttributeFilterNode(
    val attrId: Int,
    filterBuilder: FilterBuilder
) :
    FilterNode(
        type = FilterNodeType.FILTER,
        filterFunctionInfo =
            FilterFunctionInfo(
                attrType = AttributePrimitive.TIME.ordinal,
                attrId = attrId,
            ),
        filterBuilder = filterBuilder,
    ) {

  internal fun withCondition(value: Long, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // Read before the add, so it becomes the appended value's index.
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
    filterBuilder.filterValues.longs.add(value)
  }
}
