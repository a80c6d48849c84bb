/*
 * Builds a query as a binary tree of QueryNode objects and flattens it into an IntArray. Each leaf
 * method stores its component type IDs, or 64-bit values split into two halves, as node arguments
 * through createNode. The and/or calls on QueryNode add parent nodes through the same builder.
 * build climbs from the last created node to the root, checks that every node created is in that
 * tree, then asks the root to generate the encoding. Every node of one query must come from one
 * builder, and the combining call must come last.
 */
package com.meta.spatial.core

/**
 * Helper class which builds composable queries using a member-based Domain Specific Language.
 *
 * @see Query
 * @see QueryNode
 */
class QueryBuilder {

  /**
   * build starts its search for the root here, so the final combining node must be the one created
   * last.
   */
  internal var lastCreated: QueryNode? = null
  /**
   * build compares this total with the size of the root's tree to find nodes that were never
   * attached.
   */
  internal var nodeCount = 0

  /**
   * Every node, including AND and OR parents, passes through here, which keeps lastCreated and
   * nodeCount consistent.
   */
  internal fun createNode(
      type: QueryNodeType,
      args: Array<Int>? = null,
  ): QueryNode {
    lastCreated = QueryNode(type, args, this)
    nodeCount++
    return lastCreated!!
  }

  fun has(vararg componentTypes: Int): QueryNode {
    return createNode(QueryNodeType.HAS, componentTypes.toTypedArray())
  }

  fun changed(vararg componentTypes: Int): QueryNode {
    return createNode(QueryNodeType.CHANGED, componentTypes.toTypedArray())
  }

  // The 64-bit version is passed as its low and high 32-bit halves.
  @SpatialSDKExperimentalAPI
  fun changedSince(componentType: Int, version: ULong): QueryNode {
    // For example, version 0x100000002 gives the arguments [componentType, 2, 1].
    return createNode(
        QueryNodeType.CHANGED_SINCE,
        arrayOf(componentType, (version and 0xffffffffu).toInt(), ((version shr 32) and 0xffffffffu).toInt()),
    )
  }

  @SpatialSDKExperimentalAPI
  fun hasChangedSince(componentTypes: IntArray, version: ULong): QueryNode {
    // Layout is the component IDs, then the low half, then the high half; types [5, 7] with
    // version 3 give [5, 7, 3, 0].
    val merged = IntArray(componentTypes.size + 2)
    componentTypes.copyInto(merged)
    merged[componentTypes.size] = (version and 0xffffffffu).toInt()
    merged[componentTypes.size + 1] = ((version shr 32) and 0xffffffffu).toInt()
    return createNode(QueryNodeType.HAS_CHANGED_SINCE, merged.toTypedArray())
  }

  @SpatialSDKExperimentalAPI
  fun childrenOf(ent: Entity, attrID: Int): QueryNode {
    // The entity id is stored as its low half, its high half, then attrID.
    val entityId = ent.id.toULong()
    return createNode(
        QueryNodeType.CHILDREN_OF,
        arrayOf(
            (entityId and 0xffffffffu).toInt(),
            ((entityId shr 32) and 0xffffffffu).toInt(),
            attrID,
        ),
    )
  }

  inline fun <reified T : ComponentBase> has1(): QueryNode {
    // requireNotNull throws IllegalArgumentException when no component manager is available.
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    return has(componentManager.typeID(T::class))
  }

  inline fun <reified A : ComponentBase, reified B : ComponentBase> has2(): QueryNode {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    return has(componentManager.typeID(A::class), componentManager.typeID(B::class))
  }

  inline fun <reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase> has3(): QueryNode {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    return has(
        componentManager.typeID(A::class),
        componentManager.typeID(B::class),
        componentManager.typeID(C::class),
    )
  }

  inline fun <reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase, reified D : ComponentBase>
      has4(): QueryNode {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    return has(
        componentManager.typeID(A::class),
        componentManager.typeID(B::class),
        componentManager.typeID(C::class),
        componentManager.typeID(D::class),
    )
  }

  inline fun <reified T : ComponentBase> changed1(): QueryNode {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    return changed(componentManager.typeID(T::class))
  }

  inline fun <reified A : ComponentBase, reified B : ComponentBase> changed2(): QueryNode {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    return changed(componentManager.typeID(A::class), componentManager.typeID(B::class))
  }

  inline fun <reified T : ComponentBase> hasChanged1(): QueryNode {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val typeId = componentManager.typeID(T::class)
    // This creates three nodes: has, changed and the AND parent, which is the last node created
    // and so the root.
    return has(typeId)
        .and(changed(typeId))
  }

  inline fun <reified A : ComponentBase, reified B : ComponentBase> hasChanged2(): QueryNode {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val typeIdA = componentManager.typeID(A::class)
    val typeIdB = componentManager.typeID(B::class)
    // Matches entities that have both types and where at least one of them changed; five nodes are
    // created.
    return has(typeIdA, typeIdB)
        .and(
            changed(typeIdA)
                .or(changed(typeIdB)))
  }

  internal fun build(): IntArray {
    // Fails when no node was ever created with this builder.
    var root = lastCreated ?: throw Exception("No root node found")
    while (root.parent != null) {
      root = root.parent!!
    }

    // For example, has(1) followed by has(2) with no combining call gives nodeCount 2, while the
    // root has(2) counts 1, so this throws.
    if (nodeCount != root.count()) {
      throw IllegalArgumentException("Invalid tree structure")
    }

    return root.generate()
  }
}
