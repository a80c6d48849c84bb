/*
 * Builds filter tree nodes for comparisons on a three-component vector attribute, all registered
 * with one shared FilterBuilder. A single-value comparison makes one leaf on the component chosen
 * by propId, with condition codes 0 to 4, one per method. Whole-vector equality builds three
 * component leaves joined by two AND nodes. Every call bumps the builder's nodeCount by the nodes
 * it created and sets lastCreated to the returned node.
 */
package com.meta.spatial.core

class ByVector3FilterOperation(
    val attrId: Int,
    var propId: Int = 0,
    val filterBuilder: FilterBuilder
) {

  fun isEqualTo(value: Vector3): ByVector3FilterNode {

    val xFilterNode = ByVector3FilterNode(attrId, 0, FilterNodeType.FILTER, filterBuilder)
    xFilterNode.withCondition(value.x, 0)

    val yFilterNode = ByVector3FilterNode(attrId, 1, FilterNodeType.FILTER, filterBuilder)
    yFilterNode.withCondition(value.y, 0)

    val zFilterNode = ByVector3FilterNode(attrId, 2, FilterNodeType.FILTER, filterBuilder)
    zFilterNode.withCondition(value.z, 0)

    // The tree is left-deep, AND(AND(x, y), z); both AND nodes carry component 0 but get no
    // condition code or float operand.
    val filterNode1 =
        ByVector3FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder).also {
          it.left = xFilterNode
          it.right = yFilterNode
        }

    val filterNode2 =
        ByVector3FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder).also {
          it.left = filterNode1
          it.right = zFilterNode
        }

    // Five nodes were created: three leaves and two AND nodes.
    filterBuilder.nodeCount += 5
    filterBuilder.lastCreated = filterNode2

    return filterNode2
  }

  /**
   * propId stays set on this object, so after byZ() every later single-value comparison targets z
   * until another by call changes it.
   */
  fun byX(): ByVector3FilterOperation {
    propId = 0
    return this
  }

  fun byY(): ByVector3FilterOperation {
    propId = 1
    return this
  }

  fun byZ(): ByVector3FilterOperation {
    propId = 2
    return this
  }

  /**
   * Uses condition code 0, the same code that whole-vector equality gives each component leaf.
   */
  fun isEqualTo(value: Float): ByVector3FilterNode {
    val fFilterNode = ByVector3FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    fFilterNode.withCondition(value, 0)

    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = fFilterNode

    return fFilterNode
  }

  fun greaterThan(value: Float): ByVector3FilterNode {
    val fFilterNode = ByVector3FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    fFilterNode.withCondition(value, 1)

    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = fFilterNode

    return fFilterNode
  }

  fun lessThan(value: Float): ByVector3FilterNode {
    val fFilterNode = ByVector3FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    fFilterNode.withCondition(value, 2)

    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = fFilterNode

    return fFilterNode
  }

  fun greaterThanOrEqualTo(value: Float): ByVector3FilterNode {
    val fFilterNode = ByVector3FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    fFilterNode.withCondition(value, 3)

    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = fFilterNode

    return fFilterNode
  }

  fun lessThanOrEqualTo(value: Float): ByVector3FilterNode {
    val fFilterNode = ByVector3FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    fFilterNode.withCondition(value, 4)

    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = fFilterNode

    return fFilterNode
  }
}
