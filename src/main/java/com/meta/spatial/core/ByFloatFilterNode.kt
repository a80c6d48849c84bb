/*
 * Filter node for float attributes; each condition appends two floats to the builder's shared
 * list, the compared value and then an epsilon.
 */
package com.meta.spatial.core

public class ByFloatFilterNode(attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(
        FilterNodeType.FILTER,
        FilterFunctionInfo(AttributePrimitive.FLOAT.ordinal, attrId),
        filterBuilder,
    ) {
  internal fun withCondition(contFloatValue: Float, contId: Int, epsilon: Float = 0.00001f) {
    filterFunctionInfo!!.contId = contId
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(contFloatValue)
    // propId is the epsilon's slot, right after the value: with 2 floats already stored, the value
    // lands at 2 and the epsilon at 3.
    filterFunctionInfo!!.propId = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(epsilon)
  }
}
