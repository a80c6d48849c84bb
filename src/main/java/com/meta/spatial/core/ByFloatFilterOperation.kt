/*
 * Creates float comparison nodes for one attribute on a shared builder; each method builds a node,
 * sets its condition, increments the builder's node count and makes it the last created node, so
 * each call adds exactly one node.
 */
package com.meta.spatial.core

public class ByFloatFilterOperation(public val attrId: Int, val filterBuilder: FilterBuilder) {
  /**
   * Condition code 0; the caller's epsilon is stored beside the value.
   */
  public fun isEqualTo(value: Float, epsilon: Float = 0.00001f): ByFloatFilterNode {
    val node = ByFloatFilterNode(attrId, filterBuilder)
    node.withCondition(value, 0, epsilon)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  /**
   * Codes 1 and 2 take no epsilon argument, yet withCondition still stores the default one.
   */
  public fun greaterThan(contFloatValue: Float): ByFloatFilterNode {
    val node = ByFloatFilterNode(attrId, filterBuilder)
    node.withCondition(contFloatValue, 1)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  public fun lessThan(contFloatValue: Float): ByFloatFilterNode {
    val node = ByFloatFilterNode(attrId, filterBuilder)
    node.withCondition(contFloatValue, 2)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  /**
   * Code 3, with code 4 below as its less-or-equal counterpart; both accept a caller-chosen
   * epsilon.
   */
  public fun greaterThanOrEqualTo(
      contFloatValue: Float,
      epsilon: Float = 0.00001f,
  ): ByFloatFilterNode {
    val node = ByFloatFilterNode(attrId, filterBuilder)
    node.withCondition(contFloatValue, 3, epsilon)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  public fun lessThanOrEqualTo(
      contFloatValue: Float,
      epsilon: Float = 0.00001f,
  ): ByFloatFilterNode {
    val node = ByFloatFilterNode(attrId, filterBuilder)
    node.withCondition(contFloatValue, 4, epsilon)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }
}
