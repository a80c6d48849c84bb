/*
 * Filter node over one component of a VECTOR4 attribute; withCondition records its comparison code
 * and its float operand in the builder.
 */
package com.meta.spatial.core

class ByVector4FilterNode(
    attrId: Int,
    propId: Int,
    filterNodeType: FilterNodeType = FilterNodeType.FILTER,
    filterBuilder: FilterBuilder
) :
    FilterNode(
        filterNodeType,
        FilterFunctionInfo(AttributePrimitive.VECTOR4.ordinal, attrId, propId),
        filterBuilder
    ) {

  internal fun withCondition(value: Float, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // The size is taken before the add, so the index points at this value.
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(value)
  }
}
