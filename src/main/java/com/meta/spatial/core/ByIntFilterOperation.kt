/*
 * Creates int comparison nodes for one attribute; each call appends one value, counts the node in
 * the builder and marks it as last created.
 */
package com.meta.spatial.core

public class ByIntFilterOperation(public val attrId: Int, val filterBuilder: FilterBuilder) {
  /**
   * Condition codes follow the method names: 0 equal, 1 greater, 2 less, 3 greater-or-equal, 4
   * less-or-equal.
   */
  public fun isEqualTo(value: Int): ByIntFilterNode {
    val node = ByIntFilterNode(attrId, filterBuilder)
    node.withCondition(value, 0)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  public fun greaterThan(contIntValue: Int): ByIntFilterNode {
    val node = ByIntFilterNode(attrId, filterBuilder)
    node.withCondition(contIntValue, 1)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  public fun lessThan(contIntValue: Int): ByIntFilterNode {
    val node = ByIntFilterNode(attrId, filterBuilder)
    node.withCondition(contIntValue, 2)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  /**
   * No epsilon argument here, unlike the float version, so no tolerance value is stored.
   */
  public fun greaterThanOrEqualTo(contIntValue: Int): ByIntFilterNode {
    val node = ByIntFilterNode(attrId, filterBuilder)
    node.withCondition(contIntValue, 3)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  public fun lessThanOrEqualTo(contIntValue: Int): ByIntFilterNode {
    val node = ByIntFilterNode(attrId, filterBuilder)
    node.withCondition(contIntValue, 4)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }
}
