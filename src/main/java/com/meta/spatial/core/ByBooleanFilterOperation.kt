/*
 * Builds boolean equality filters as Int filter nodes: true becomes 1, false 0.
 */
package com.meta.spatial.core

class ByBooleanFilterOperation
internal constructor(val attrId: Int, val filterBuilder: FilterBuilder) {
  infix fun isEqualTo(boolValue: Boolean): ByIntFilterNode {
    val created = ByIntFilterNode(attrId, filterBuilder)
    created.withCondition(if (boolValue) 1 else 0, 0)
    // Records the new node in the builder's node count and lastCreated.
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = created
    return created
  }
}
