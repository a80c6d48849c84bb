package com.meta.spatial.core

/**
 * This class represents a node in the filter graph, specifically dealing with String-based
 * conditions
 *
 * @param attrId the attribute id
 * @param filterBuilder the filter builder
 */
class ByStringFilterNode(attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(
        FilterNodeType.FILTER,
        FilterFunctionInfo(AttributePrimitive.STRING.ordinal, attrId),
        filterBuilder,
    ) {
  internal fun withCondition(value: String, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // The size is read before the add, so the index is this string's position in the strings list,
    // which map string keys also use.
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.strings.size
    filterBuilder.filterValues.strings.add(value)
  }
}
