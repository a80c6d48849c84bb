/*
 * Builds an equality node for an entity attribute, then increments the builder's node count and
 * marks the node as last created.
 */
package com.meta.spatial.core

public class ByEntityFilterOperation(public val attrId: Int, val filterBuilder: FilterBuilder) {
  public fun isEqualTo(value: Entity): ByEntityAttributeFilterNode {
    val node = ByEntityAttributeFilterNode(attrId, filterBuilder)
    node.withCondition(value.id, 0)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }
}
