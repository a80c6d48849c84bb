/*
 * Creates filter tree nodes for comparisons on a four-component vector attribute, sharing one
 * FilterBuilder across all calls. A single-value comparison yields one FILTER leaf on the
 * component selected through propId, using a condition code from 0 to 4 chosen by the method.
 * Whole-vector equality yields four leaves combined by three AND nodes. After each call the
 * builder's nodeCount has grown by the nodes created, and lastCreated is the node returned.
 */
package com.meta.spatial.core

class ByVector4FilterOperation(
    val attrId: Int,
    var propId: Int = 0,
    val filterBuilder: FilterBuilder
) {

  /**
   * This overload ignores propId: x, y, z and w are compared at components 0 to 3, each with
   * condition code 0.
   */
  fun isEqualTo(value: Vector4): ByVector4FilterNode {

    val xFilterNode = ByVector4FilterNode(attrId, 0, FilterNodeType.FILTER, filterBuilder)
    xFilterNode.withCondition(value.x, 0)

    val yFilterNode = ByVector4FilterNode(attrId, 1, FilterNodeType.FILTER, filterBuilder)
    yFilterNode.withCondition(value.y, 0)

    val zFilterNode = ByVector4FilterNode(attrId, 2, FilterNodeType.FILTER, filterBuilder)
    zFilterNode.withCondition(value.z, 0)

    val wFilterNode = ByVector4FilterNode(attrId, 3, FilterNodeType.FILTER, filterBuilder)
    wFilterNode.withCondition(value.w, 0)

    val filterNode1 =
        ByVector4FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder).also {
          it.left = xFilterNode
          it.right = yFilterNode
        }

    val filterNode2 =
        ByVector4FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder).also {
          it.left = zFilterNode
          it.right = wFilterNode
        }

    // Joins the two pairs into a balanced tree, AND(AND(x, y), AND(z, w)), unlike the left-deep
    // shape of the three-component version.
    val filterNode3 =
        ByVector4FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder).also {
          it.left = filterNode1
          it.right = filterNode2
        }

    // Seven nodes were made, four leaves plus three AND nodes, and the count must match that.
    filterBuilder.nodeCount += 7
    filterBuilder.lastCreated = filterNode3

    return filterNode3
  }

  fun byX(): ByVector4FilterOperation {
    propId = 0
    return this
  }

  fun byY(): ByVector4FilterOperation {
    propId = 1
    return this
  }

  fun byZ(): ByVector4FilterOperation {
    propId = 2
    return this
  }

  /**
   * Each by call returns this so calls can chain, and the chosen component stays for all later
   * calls on this object.
   */
  fun byW(): ByVector4FilterOperation {
    propId = 3
    return this
  }

  fun isEqualTo(value: Float): ByVector4FilterNode {
    val fFilterNode = ByVector4FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    fFilterNode.withCondition(value, 0)

    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = fFilterNode

    return fFilterNode
  }

  fun greaterThan(value: Float): ByVector4FilterNode {
    val fFilterNode = ByVector4FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    fFilterNode.withCondition(value, 1)

    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = fFilterNode

    return fFilterNode
  }

  fun lessThan(value: Float): ByVector4FilterNode {
    val fFilterNode = ByVector4FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    fFilterNode.withCondition(value, 2)

    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = fFilterNode

    return fFilterNode
  }

  fun greaterThanOrEqualTo(value: Float): ByVector4FilterNode {
    val fFilterNode = ByVector4FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    fFilterNode.withCondition(value, 3)

    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = fFilterNode

    return fFilterNode
  }

  fun lessThanOrEqualTo(value: Float): ByVector4FilterNode {
    val fFilterNode = ByVector4FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    fFilterNode.withCondition(value, 4)

    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = fFilterNode

    return fFilterNode
  }
}
