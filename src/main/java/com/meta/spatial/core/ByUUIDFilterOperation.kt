/*
 * Builds UUID equality filters as three-node trees registered with the builder.
 */
package com.meta.spatial.core

import java.util.UUID

class ByUUIDFilterOperation(val attrId: Int, val filterBuilder: FilterBuilder) {

  fun isEqualTo(value: UUID): ByUUIDFilterNode {
    val uuidNode = ByUUIDFilterNode(attrId, FilterNodeType.AND, filterBuilder)
    uuidNode.left = ByUUIDFilterNode(attrId, FilterNodeType.FILTER, uuidNode.filterBuilder)
    uuidNode.right = ByUUIDFilterNode(attrId, FilterNodeType.FILTER, uuidNode.filterBuilder)
    // Children must exist first or these throw; left receives the most significant bits.
    uuidNode.setMsb(value.mostSignificantBits)
    uuidNode.setLsb(value.leastSignificantBits)
    // Counts the AND node and both leaves.
    filterBuilder.nodeCount += 3
    filterBuilder.lastCreated = uuidNode
    return uuidNode
  }
}
