package com.meta.spatial.core

/**
 * This follows the same pattern as ByStringFilterOperation, but it takes Long values that go into
 * the builder's longs list.
 */
class ByTimeFilterOperation(val attrId: Int, val filterBuilder: FilterBuilder) {

  /** Generate a node to filter for times that are equal to the specified one. */
  fun isEqualTo(value: Long): ByTimeAttributeFilterNode {
    val node = ByTimeAttributeFilterNode(attrId, filterBuilder)
    // The comparison codes match the first five string codes, so a code's meaning does not depend
    // on the attribute type.
    node.withCondition(value, 0) // EQUAL
    // nodeCount is raised by one per call to stay equal to the number of nodes built.
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /** Generate a node to filter for times that are greater than the specified one. */
  fun greaterThan(value: Long): ByTimeAttributeFilterNode {
    val node = ByTimeAttributeFilterNode(attrId, filterBuilder)
    node.withCondition(value, 1) // GREATER
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /** Generate a node to filter for times that are lesser than the specified one. */
  fun lessThan(value: Long): ByTimeAttributeFilterNode {
    val node = ByTimeAttributeFilterNode(attrId, filterBuilder)
    node.withCondition(value, 2) // LESS
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /** Generate a node to filter for times that are greater than or equal to the specified one. */
  fun greaterThanOrEqualTo(value: Long): ByTimeAttributeFilterNode {
    val node = ByTimeAttributeFilterNode(attrId, filterBuilder)
    node.withCondition(value, 3) // GREATER_EQUAL
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /** Generate a node to filter for times that are lesser than or equal to the specified one. */
  fun lessThanOrEqualTo(value: Long): ByTimeAttributeFilterNode {
    val node = ByTimeAttributeFilterNode(attrId, filterBuilder)
    node.withCondition(value, 4) // LESS_EQUAL
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }
}
