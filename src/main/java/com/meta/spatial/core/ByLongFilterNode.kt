/*
 * Filter node for long attributes; its value goes into the builder's shared long list, which
 * entity ids also use, at a recorded index.
 */
package com.meta.spatial.core

public class ByLongFilterNode(attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(
        FilterNodeType.FILTER,
        FilterFunctionInfo(AttributePrimitive.LONG.ordinal, attrId),
        filterBuilder,
    ) {
  internal fun withCondition(contLongValue: Long, contId: Int) {
    filterFunctionInfo!!.contId = contId
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
    filterBuilder.filterValues.longs.add(contLongValue)
  }
}
