package com.meta.spatial.core

/**
 * NOT uses only left; AND and OR use both children.
 */
enum class FilterNodeType {
  NOT,
  AND,
  OR,

  /** filter is the leaf node of a filter tree containing filter condition */
  FILTER
}
