/*
 * Filter node for int attributes; it stores the compared value in the builder's shared int list
 * and keeps its index.
 */
package com.meta.spatial.core

public class ByIntFilterNode(attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(
        FilterNodeType.FILTER,
        FilterFunctionInfo(AttributePrimitive.INT.ordinal, attrId),
        filterBuilder,
    ) {
  internal fun withCondition(contIntValue: Int, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // The size read before the add is the index the new value will occupy.
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.ints.size
    filterBuilder.filterValues.ints.add(contIntValue)
  }
}
