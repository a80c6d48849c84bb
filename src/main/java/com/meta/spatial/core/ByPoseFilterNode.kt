package com.meta.spatial.core

/**
 * Internal class representing a pose filtering node.
 *
 * @param attrId the attribute id
 * @param propId the property id
 * @param filterNodeType the filter node type
 * @param filterBuilder the filter builder
 */
class ByPoseFilterNode(
    attrId: Int,
    propId: Int,
    filterNodeType: FilterNodeType = FilterNodeType.FILTER,
    filterBuilder: FilterBuilder
) :
    FilterNode(
        filterNodeType,
        FilterFunctionInfo(AttributePrimitive.POSE.ordinal, attrId, propId),
        filterBuilder,
    ) {

  /**
   * Internal method to add a filter condition for the pose operation.
   *
   * @param value The value to be compared.
   * @param contId The ID for the comparison operation.
   */
  internal fun withCondition(value: Float, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // The size is read before the add, so the index points at this value in the builder's shared
    // floats list, after any earlier nodes' values.
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(value)
  }
}
