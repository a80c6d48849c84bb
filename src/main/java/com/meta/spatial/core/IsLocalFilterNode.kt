/*
 * Filter node with fixed FilterFunctionInfo(100, 0); construction counts it in the builder and
 * records it as lastCreated.
 */
package com.meta.spatial.core

internal class IsLocalFilterNode(filterBuilder: FilterBuilder) :
    FilterNode(
        FilterNodeType.FILTER,
        FilterFunctionInfo(100, 0),
        filterBuilder,
    ) {
  init {
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = this
  }
}
