/*
 * A node of the query tree: a leaf holds arguments, while and/or create a parent through the
 * shared builder and link both operands to it. generate recurses from the root and encodes each
 * node with Query's helpers, so AND and OR combine the arrays of their children.
 */
package com.meta.spatial.core

/**
 * A node in a query tree built by [QueryBuilder].
 *
 * @see QueryBuilder
 */
class QueryNode(val type: QueryNodeType, val args: Array<Int>?, val queryBuilder: QueryBuilder) {

  var left: QueryNode? = null
  var right: QueryNode? = null
  var parent: QueryNode? = null

  /**
   * For has(…) and changed(…), CHANGED has ordinal 1 and HAS has ordinal 5, so changed goes on the
   * left whichever side it was written on.
   */
  infix fun and(b: QueryNode): QueryNode {
    val parent = this.queryBuilder.createNode(QueryNodeType.AND)
    this.parent = parent
    b.parent = parent
    // The node with the lower type ordinal goes on the left.
    if (b.type.ordinal < this.type.ordinal) {
      parent.left = b
      parent.right = this
    } else {
      parent.left = this
      parent.right = b
    }
    return parent
  }

  infix fun or(b: QueryNode): QueryNode {
    val parent = this.queryBuilder.createNode(QueryNodeType.OR)
    this.parent = parent
    b.parent = parent
    parent.left = this
    parent.right = b
    return parent
  }

  /**
   * Counts the nodes in this subtree, including this one.
   */
  internal fun count(): Int {
    return 1 + (left?.count() ?: 0) + (right?.count() ?: 0)
  }

  internal fun generate(): IntArray {
    return when (type) {
      // requireNotNull throws IllegalArgumentException when a leaf has no arguments or a combining
      // node lacks a child.
      QueryNodeType.HAS -> Query.has(*requireNotNull(args).toIntArray())
      QueryNodeType.CHANGED -> Query.changed(*requireNotNull(args).toIntArray())
      QueryNodeType.CHANGED_SINCE -> Query.changedSince(*requireNotNull(args).toIntArray())
      QueryNodeType.HAS_CHANGED_SINCE -> Query.hasChangedSince(*requireNotNull(args).toIntArray())
      QueryNodeType.CHILDREN_OF -> Query.childrenOf(*requireNotNull(args).toIntArray())
      QueryNodeType.AND -> Query.and(requireNotNull(left).generate(), requireNotNull(right).generate())
      QueryNodeType.OR -> Query.or(requireNotNull(left).generate(), requireNotNull(right).generate())
    }
  }
}
