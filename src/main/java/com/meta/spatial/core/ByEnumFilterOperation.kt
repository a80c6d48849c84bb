/*
 * Filters an enum attribute by equality using the int node, storing the enum's ordinal, so
 * reordering the enum's constants changes which stored value matches.
 */
package com.meta.spatial.core

public class ByEnumFilterOperation(public val attrId: Int, val filterBuilder: FilterBuilder) {
  public fun isEqualTo(enumValue: Enum<*>): ByIntFilterNode {
    val contIntValue = enumValue.ordinal
    val node = ByIntFilterNode(attrId, filterBuilder)
    node.withCondition(contIntValue, 0)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }
}
