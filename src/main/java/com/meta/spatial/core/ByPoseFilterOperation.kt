package com.meta.spatial.core

/**
 * Internal class representing a pose filter operation builder.
 *
 * @property attrId The attribute ID for the operation.
 * @property propId The property ID to be filtered.
 */
class ByPoseFilterOperation(val attrId: Int, var propId: Int = 0, val filterBuilder: FilterBuilder) {

  /**
   * Sets the filter condition to check for equality with a pose value.
   *
   * @param value The pose value to compare with.
   * @return The built filter node.
   */
  fun isEqualTo(value: Pose): ByPoseFilterNode {
    // Property ids 0 to 6 are t.x, t.y, t.z, q.w, q.x, q.y and q.z, the same ids the byPosition
    // and byOrientation setters use. Every component uses condition id 0, the equality id.
    val txNode = ByPoseFilterNode(attrId, 0, FilterNodeType.FILTER, filterBuilder)
    txNode.withCondition(value.t.x, 0)
    val tyNode = ByPoseFilterNode(attrId, 1, FilterNodeType.FILTER, filterBuilder)
    tyNode.withCondition(value.t.y, 0)
    val tzNode = ByPoseFilterNode(attrId, 2, FilterNodeType.FILTER, filterBuilder)
    tzNode.withCondition(value.t.z, 0)
    val qwNode = ByPoseFilterNode(attrId, 3, FilterNodeType.FILTER, filterBuilder)
    qwNode.withCondition(value.q.w, 0)
    val qxNode = ByPoseFilterNode(attrId, 4, FilterNodeType.FILTER, filterBuilder)
    qxNode.withCondition(value.q.x, 0)
    val qyNode = ByPoseFilterNode(attrId, 5, FilterNodeType.FILTER, filterBuilder)
    qyNode.withCondition(value.q.y, 0)
    val qzNode = ByPoseFilterNode(attrId, 6, FilterNodeType.FILTER, filterBuilder)
    qzNode.withCondition(value.q.z, 0)
    // AND nodes get no condition and no float value; propId 0 is passed only to fill the
    // constructor argument.
    val firstAndNode = ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    firstAndNode.left = txNode
    firstAndNode.right = tyNode
    val secondAndNode = ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    secondAndNode.left = tzNode
    secondAndNode.right = qwNode
    val thirdAndNode = ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    thirdAndNode.left = qxNode
    thirdAndNode.right = qyNode
    val fourthAndNode = ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    fourthAndNode.left = firstAndNode
    fourthAndNode.right = secondAndNode
    val fifthAndNode = ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    fifthAndNode.left = thirdAndNode
    fifthAndNode.right = qzNode
    // The root gives the tree ((tx AND ty) AND (tz AND qw)) AND ((qx AND qy) AND qz), so all seven
    // components must match.
    val lastAndNode = ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    lastAndNode.left = fourthAndNode
    lastAndNode.right = fifthAndNode
    // 13 is the 7 component nodes plus the 6 AND nodes, and it must change if the tree shape
    // changes.
    filterBuilder.nodeCount += 13
    // Only the root is recorded, not the inner nodes.
    filterBuilder.lastCreated = lastAndNode
    return lastAndNode
  }

  /**
   * Filters by the x position of the pose.
   *
   * @return The updated filter operation.
   */
  fun byPositionX(): ByPoseFilterOperation {
    // The selection stays on this operation, so every later comparison uses the last chosen
    // component; propId defaults to 0, the x position.
    this.propId = 0
    return this
  }

  /**
   * Filters by the y position of the pose.
   *
   * @return The updated filter operation.
   */
  fun byPositionY(): ByPoseFilterOperation {
    this.propId = 1
    return this
  }

  /**
   * Filters by the z position of the pose.
   *
   * @return The updated filter operation.
   */
  fun byPositionZ(): ByPoseFilterOperation {
    this.propId = 2
    return this
  }

  /**
   * Filters by the w component of the pose's orientation.
   *
   * @return The updated filter operation.
   */
  fun byOrientationW(): ByPoseFilterOperation {
    this.propId = 3
    return this
  }

  /**
   * Filters by the x component of the pose's orientation.
   *
   * @return The updated filter operation.
   */
  fun byOrientationX(): ByPoseFilterOperation {
    this.propId = 4
    return this
  }

  /**
   * Filters by the y component of the pose's orientation.
   *
   * @return The updated filter operation.
   */
  fun byOrientationY(): ByPoseFilterOperation {
    this.propId = 5
    return this
  }

  /**
   * Filters by the z component of the pose's orientation.
   *
   * @return The updated filter operation.
   */
  fun byOrientationZ(): ByPoseFilterOperation {
    this.propId = 6
    return this
  }

  /**
   * Sets the filter condition to check for equality with a float value.
   *
   * @param value The float value to compare with.
   * @return The built filter node.
   */
  fun isEqualTo(value: Float): ByPoseFilterNode {
    // Condition ids in this class: 0 equal, 1 greater than, 2 less than, 3 greater or equal, 4
    // less or equal. The node uses whatever propId was last selected.
    val node = ByPoseFilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    node.withCondition(value, 0)
    // A single comparison adds exactly one node to the builder's count.
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /**
   * Sets the filter condition to check if a float value is greater than a given value.
   *
   * @param value The float value to compare with.
   * @return The built filter node.
   */
  fun greaterThan(value: Float): ByPoseFilterNode {
    val node = ByPoseFilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    node.withCondition(value, 1)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /**
   * Sets the filter condition to check if a float value is less than a given value.
   *
   * @param value The float value to compare with.
   * @return The built filter node.
   */
  fun lessThan(value: Float): ByPoseFilterNode {
    val node = ByPoseFilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    node.withCondition(value, 2)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /**
   * Sets the filter condition to check if a float value is greater than or equal to a given value.
   *
   * @param value The float value to compare with.
   * @return The built filter node.
   */
  fun greaterThanOrEqualTo(value: Float): ByPoseFilterNode {
    val node = ByPoseFilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    node.withCondition(value, 3)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }

  /**
   * Sets the filter condition to check if a float value is less than or equal to a given value.
   *
   * @param value The float value to compare with.
   * @return The built filter node.
   */
  fun lessThanOrEqualTo(value: Float): ByPoseFilterNode {
    val node = ByPoseFilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    node.withCondition(value, 4)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = node
    return node
  }
}
