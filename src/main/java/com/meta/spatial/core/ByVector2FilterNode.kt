/*
 * Builds a filter leaf comparing the float component chosen by propId of a VECTOR2 attribute
 * against an operand in the builder's float list.
 */
package com.meta.spatial.core

class ByVector2FilterNode(
    attrId: Int,
    propId: Int,
    filterNodeType: FilterNodeType = FilterNodeType.FILTER,
    filterBuilder: FilterBuilder
) :
    FilterNode(
        filterNodeType,
        FilterFunctionInfo(
            attrType = AttributePrimitive.VECTOR2.ordinal,
            attrId = attrId,
            propId = propId,
        ),
        filterBuilder = filterBuilder,
    ) {

  internal fun withCondition(value: Float, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // Index of the float appended next.
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(value)
  }
}
