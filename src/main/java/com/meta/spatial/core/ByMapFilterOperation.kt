package com.meta.spatial.core

/**
 * Internal class representing a map filtering operation.
 *
 * @param KeyType The key type.
 * @param ValueType The value type.
 */
class ByMapFilterOperation<KeyType, ValueType>(
    val attrId: Int,
    val filterBuilder: FilterBuilder,
) {
  /**
   * @return FilterNode
   */
  fun containsKey(key: KeyType): ByMapFilterNode<KeyType, ValueType> {
    val filterNode = ByMapFilterNode<KeyType, ValueType>(attrId, filterBuilder)
    // Condition id 5 marks key presence; the pose comparisons in this package use ids 0 through 4.
    filterNode.withConditionKey(key, 5)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = filterNode
    return filterNode
  }
}
