/*
 * Turns comparisons on a two-component vector attribute into filter tree nodes tied to one shared
 * FilterBuilder. A single-value comparison builds one FILTER leaf on the component picked by
 * propId, and each method passes its own condition code from 0 to 4. Whole-vector equality builds
 * two leaves under an AND node instead. Every call raises the builder's nodeCount by the number of
 * nodes it made and sets lastCreated to the node it returns.
 */
package com.meta.spatial.core

class ByVector2FilterOperation(
    val attrId: Int,
    var propId: Int = 0,
    val filterBuilder: FilterBuilder
) {

  /**
   * This overload ignores propId: x goes to component 0 and y to component 1, both with condition
   * code 0, and the AND node holds them as left and right.
   */
  fun isEqualTo(value: Vector2): ByVector2FilterNode {

    val xFilterNode = ByVector2FilterNode(attrId, 0, FilterNodeType.FILTER, filterBuilder)
    xFilterNode.withCondition(value.x, 0)

    val yFilterNode = ByVector2FilterNode(attrId, 1, FilterNodeType.FILTER, filterBuilder)
    yFilterNode.withCondition(value.y, 0)

    val sFilterNode =
      ByVector2FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder).also {
        it.left = xFilterNode
        it.right = yFilterNode
      }

    // Three nodes were made here, two leaves and one AND, so the count rises by exactly three.
    filterBuilder.nodeCount += 3
    filterBuilder.lastCreated = sFilterNode

    return sFilterNode
  }

  fun byX(): ByVector2FilterOperation {
    propId = 0
    return this
  }

  fun byY(): ByVector2FilterOperation {
    propId = 1
    return this
  }

  fun isEqualTo(value: Float): ByVector2FilterNode {
    val fFilterNode = ByVector2FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    fFilterNode.withCondition(value, 0)

    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = fFilterNode

    return fFilterNode
  }

  fun greaterThan(value: Float): ByVector2FilterNode {
    val fFilterNode = ByVector2FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    fFilterNode.withCondition(value, 1)

    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = fFilterNode

    return fFilterNode
  }

  fun lessThan(value: Float): ByVector2FilterNode {
    val fFilterNode = ByVector2FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    fFilterNode.withCondition(value, 2)

    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = fFilterNode

    return fFilterNode
  }

  fun greaterThanOrEqualTo(value: Float): ByVector2FilterNode {
    val fFilterNode = ByVector2FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    fFilterNode.withCondition(value, 3)

    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = fFilterNode

    return fFilterNode
  }

  fun lessThanOrEqualTo(value: Float): ByVector2FilterNode {
    val fFilterNode = ByVector2FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    fFilterNode.withCondition(value, 4)

    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = fFilterNode

    return fFilterNode
  }
}
