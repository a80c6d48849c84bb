/*
 * Models one node of a binary filter tree. The and and or calls create a parent through the
 * builder and place both operands under it. count sizes a subtree, and generate encodes it
 * recursively.
 */
package com.meta.spatial.core

open class FilterNode(
    val type: FilterNodeType,
    val filterFunctionInfo: FilterFunctionInfo? = null,
    val filterBuilder: FilterBuilder
) {
  var left: FilterNode? = null
  var parent: FilterNode? = null
  var right: FilterNode? = null

  infix fun and(b: FilterNode): FilterNode {
    val node = filterBuilder.createNode(FilterNodeType.AND)
    // Parent links let build climb from the newest node to the root.
    this.parent = node
    b.parent = node

    node.left = this
    node.right = b

    return node
  }

  infix fun or(b: FilterNode): FilterNode {
    val node = filterBuilder.createNode(FilterNodeType.OR)
    this.parent = node
    b.parent = node

    node.left = this
    node.right = b

    return node
  }

  internal fun count(): Int {
    return (left?.count() ?: 0) + 1 + (right?.count() ?: 0)
  }

  /**
   * Post-order: children are encoded first and combined through Filter. FILTER leaves encode their
   * condition info, so a leaf without it throws.
   */
  internal fun generate(filterValues: FilterValues): IntArray {
    return when (type) {
      FilterNodeType.AND -> Filter.and(left!!.generate(filterValues), right!!.generate(filterValues))
      FilterNodeType.OR -> Filter.or(left!!.generate(filterValues), right!!.generate(filterValues))
      FilterNodeType.NOT -> Filter.not(left!!.generate(filterValues))
      FilterNodeType.FILTER -> Filter.condition(filterFunctionInfo!!)
    }
  }
}
