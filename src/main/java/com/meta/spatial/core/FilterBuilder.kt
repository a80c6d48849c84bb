/*
 * Builds a boolean filter tree and encodes it as an int array. Each by overload wraps an attribute
 * id and this builder in a typed operation object. The and, or and not calls join nodes, and every
 * node made through createNode or not raises nodeCount and becomes lastCreated. Operand values are
 * held in the shared filterValues lists. build must run last: it climbs from lastCreated to the
 * root, checks the tree size against nodeCount, and generates the encoding.
 */
package com.meta.spatial.core

class FilterBuilder {
  /**
   * Passed to the root's generate in build; the *Array getters copy its lists out again on each
   * read.
   */
  internal val filterValues =
      FilterValues(
          mutableListOf<Int>(),
          mutableListOf<Long>(),
          mutableListOf<Float>(),
          mutableListOf<String>(),
      )
  /**
   * Counts the nodes made through createNode and not; build requires it to equal the size of the
   * reachable tree, so a counted node that is never joined fails that check.
   */
  internal var nodeCount = 0
  /**
   * Holds the newest node; build starts its climb to the root here, and null means no node was
   * created.
   */
  internal var lastCreated: FilterNode?

  val intArray: IntArray?
    // An empty list gives null rather than an empty array, and the same holds for the other
    // *Array properties.
    get() = filterValues.ints.takeIf { it.isNotEmpty() }?.toIntArray()

  val longArray: LongArray?
    get() = filterValues.longs.takeIf { it.isNotEmpty() }?.toLongArray()

  val floatArray: FloatArray?
    get() = filterValues.floats.takeIf { it.isNotEmpty() }?.toFloatArray()

  val stringArray: Array<String>?
    get() = filterValues.strings.takeIf { it.isNotEmpty() }?.toTypedArray()

  init {
    lastCreated = null
  }

  internal fun createNode(type: FilterNodeType): FilterNode {
    val node = FilterNode(type = type, filterBuilder = this)
    nodeCount++
    lastCreated = node
    return node
  }

  fun by(intData: IntAttributeData): ByIntFilterOperation {
    return ByIntFilterOperation(intData.id, this)
  }

  fun by(longData: LongAttributeData): ByLongFilterOperation {
    return ByLongFilterOperation(longData.id, this)
  }

  fun by(floatData: FloatAttributeData): ByFloatFilterOperation {
    return ByFloatFilterOperation(floatData.id, this)
  }

  fun by(boolData: BooleanAttributeData): ByBooleanFilterOperation {
    return ByBooleanFilterOperation(boolData.id, this)
  }

  fun by(stringData: StringAttributeData): ByStringFilterOperation {
    return ByStringFilterOperation(stringData.id, this)
  }

  fun by(enumData: EnumAttributeData): ByEnumFilterOperation {
    return ByEnumFilterOperation(enumData.id, this)
  }

  fun by(uuidData: UUIDAttributeData): ByUUIDFilterOperation {
    return ByUUIDFilterOperation(uuidData.id, this)
  }

  fun by(vector2Data: Vector2AttributeData): ByVector2FilterOperation {
    return ByVector2FilterOperation(vector2Data.id, 0, this)
  }

  fun by(vector3Data: Vector3AttributeData): ByVector3FilterOperation {
    return ByVector3FilterOperation(vector3Data.id, 0, this)
  }

  fun by(vector4Data: Vector4AttributeData): ByVector4FilterOperation {
    return ByVector4FilterOperation(vector4Data.id, 0, this)
  }

  fun by(poseData: PoseAttributeData): ByPoseFilterOperation {
    return ByPoseFilterOperation(poseData.id, 0, this)
  }

  fun <KeyType, ValueType> by(
      mapData: ExperimentalMapAttributeData<KeyType, ValueType>,
  ): ByMapFilterOperation<KeyType, ValueType> {
    return ByMapFilterOperation(mapData.id, this)
  }

  fun by(entityData: EntityAttributeData): ByEntityFilterOperation {
    return ByEntityFilterOperation(entityData.id, this)
  }

  internal fun by(timeData: TimeAttributeData): ByTimeFilterOperation {
    return ByTimeFilterOperation(timeData.id, this)
  }

  /**
   * Repeats createNode's counting and lastCreated update for a NOT node whose only child sits in
   * left.
   */
  fun not(filterNode: FilterNode): FilterNode {
    val node = FilterNode(type = FilterNodeType.NOT, filterBuilder = this)
    node.left = filterNode
    nodeCount++
    lastCreated = node
    return node
  }

  internal fun isLocal(): IsLocalFilterNode {
    return IsLocalFilterNode(this)
  }

  // Generates the final binary filter expression
  internal fun build(): IntArray {
    // Throws when no node was counted, for example when the initializer created none.
    if (lastCreated == null) {
      throw Exception("No root node found")
    }

    var root = lastCreated!!

    // Upward traverse to find the root node in case the last created is not the root
    while (root.parent != null) {
      root = root.parent!!
    }

    // Validate the tree structure counting the number of nodes
    val finalCount = root.count()
    // Example: two counted leaves joined by and give nodeCount 3 and root.count() 1 + 1 + 1 = 3;
    // one more counted node left outside the tree makes nodeCount 4, and require throws
    // IllegalArgumentException.
    require(nodeCount == finalCount) { "Invalid tree structure" }
    return root.generate(filterValues)
  }
}
