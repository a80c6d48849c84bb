/*
 * Creates long comparison nodes for one attribute using the same codes 0 to 4 as the int
 * operations; each call adds one value and one node to the builder.
 */
package com.meta.spatial.core

public class ByLongFilterOperation(public val attrId: Int, val filterBuilder: FilterBuilder) {
  /**
   * nodeCount rises only after the condition is set, and lastCreated is overwritten, so it refers
   * only to the newest node.
   */
  public fun isEqualTo(value: Long): ByLongFilterNode {
    val node = ByLongFilterNode(attrId, filterBuilder)
    node.withCondition(value, 0)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  public fun greaterThan(contLongValue: Long): ByLongFilterNode {
    val node = ByLongFilterNode(attrId, filterBuilder)
    node.withCondition(contLongValue, 1)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  public fun lessThan(contLongValue: Long): ByLongFilterNode {
    val node = ByLongFilterNode(attrId, filterBuilder)
    node.withCondition(contLongValue, 2)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  public fun greaterThanOrEqualTo(contLongValue: Long): ByLongFilterNode {
    val node = ByLongFilterNode(attrId, filterBuilder)
    node.withCondition(contLongValue, 3)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  /**
   * Longs take no epsilon, so only the one value is appended.
   */
  public fun lessThanOrEqualTo(contLongValue: Long): ByLongFilterNode {
    val node = ByLongFilterNode(attrId, filterBuilder)
    node.withCondition(contLongValue, 4)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }
}
