package com.meta.spatial.core

/**
 * Each method builds one leaf node for attrId, stores its value in filterBuilder, adds one to
 * nodeCount and makes the node lastCreated. Only the integer code passed to withCondition differs
 * between methods.
 */
class ByStringFilterOperation(val attrId: Int, val filterBuilder: FilterBuilder) {

  /** Generate a node to filter for strings that are equal to the specified one. */
  public fun isEqualTo(value: String): ByStringFilterNode {
    val node = ByStringFilterNode(attrId, filterBuilder)
    // Codes 0 to 4 stand for the same comparisons as in ByTimeFilterOperation. Codes 5 to 8 exist
    // only for strings.
    node.withCondition(value, 0) // EQUAL
    // nodeCount must grow by exactly one per leaf. The UUID operation adds three because it
    // creates three nodes.
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /** Generate a node to filter for strings that are greater than the specified one. */
  fun greaterThan(value: String): ByStringFilterNode {
    val node = ByStringFilterNode(attrId, filterBuilder)
    node.withCondition(value, 1) // GREATER
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /** Generate a node to filter for strings that are lesser than the specified one. */
  fun lessThan(value: String): ByStringFilterNode {
    val node = ByStringFilterNode(attrId, filterBuilder)
    node.withCondition(value, 2) // LESS
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /** Generate a node to filter for strings that are greater than or equal to the specified one. */
  fun greaterThanOrEqualTo(value: String): ByStringFilterNode {
    val node = ByStringFilterNode(attrId, filterBuilder)
    node.withCondition(value, 3) // GREATER_EQUAL
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /** Generate a node to filter for strings that are lesser than or equal to the specified one. */
  fun lessThanOrEqualTo(value: String): ByStringFilterNode {
    val node = ByStringFilterNode(attrId, filterBuilder)
    node.withCondition(value, 4) // LESS_EQUAL
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /**
   * Generate a node to filter for strings that are equal to the specified one
   * "Case-insensitive"
   */
  fun isEqualToCaseInsensitive(value: String): ByStringFilterNode {
    val node = ByStringFilterNode(attrId, filterBuilder)
    // Equality here ignores case, whereas code 0 is an exact match.
    node.withCondition(value, 5) // EQUAL_IGNORE_CASE
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /** Generate a node to filter for strings that contain the specified one */
  fun contains(value: String): ByStringFilterNode {
    val node = ByStringFilterNode(attrId, filterBuilder)
    // The node matches when the attribute contains value as a substring.
    node.withCondition(value, 6) // Contains
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /** Generate a node to filter for strings that start with the specified one */
  fun startsWith(value: String): ByStringFilterNode {
    val node = ByStringFilterNode(attrId, filterBuilder)
    node.withCondition(value, 7) // StartsWith
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /** Generate a node to filter for strings that end with the specified one */
  fun endsWith(value: String): ByStringFilterNode {
    val node = ByStringFilterNode(attrId, filterBuilder)
    node.withCondition(value, 8) // EndsWith
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }
}
