package com.meta.spatial.core

/**
 * Types of query nodes that feed into the query internals.
 *
 * @see QueryNode
 */
enum class QueryNodeType {
  /**
   * Declaration order sets the ordinals that and() uses to place operands. Reordering changes the
   * generated query.
   */
  CHILDREN_OF,
  CHANGED,
  CHANGED_SINCE,
  HAS_CHANGED_SINCE,
  AND,
  HAS,
  OR,
}
