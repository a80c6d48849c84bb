/*
 * Filter node over one component of a VECTOR3 attribute; withCondition stores its condition code
 * and its float operand in the builder.
 */
package com.meta.spatial.core

class ByVector3FilterNode(
    attrId: Int,
    propId: Int,
    filterNodeType: FilterNodeType = FilterNodeType.FILTER,
    filterBuilder: FilterBuilder
) :
    FilterNode(
        filterNodeType,
        FilterFunctionInfo(AttributePrimitive.VECTOR3.ordinal, attrId, propId),
        filterBuilder
    ) {

  internal fun withCondition(value: Float, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // The size is read before the add, so it indexes this value.
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(value)
  }
}
