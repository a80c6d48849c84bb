/*
 * Models a query condition as a tree of component-presence leaves joined by And and Or; the infix
 * helpers nest the left operand first.
 */
package com.meta.spatial.core

@SpatialSDKExperimentalAPI
sealed class CachedQueryNode {
  data class Has(val componentIds: IntArray) : CachedQueryNode() {
    /**
     * Array ids are compared by content, because the generated data-class equality would compare
     * array references.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is Has) return false
      return componentIds.contentEquals(other.componentIds)
    }

    override fun hashCode(): Int = componentIds.contentHashCode()
  }

  data class And(val left: CachedQueryNode, val right: CachedQueryNode) : CachedQueryNode()

  data class Or(val left: CachedQueryNode, val right: CachedQueryNode) : CachedQueryNode()

  infix fun and(other: CachedQueryNode): CachedQueryNode = And(this, other)

  infix fun or(other: CachedQueryNode): CachedQueryNode = Or(this, other)
}
