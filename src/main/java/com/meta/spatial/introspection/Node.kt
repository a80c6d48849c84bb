package com.meta.spatial.introspection

/**
 * A declared value on the introspection tree. Each [Node] holds a [reader] closure that supplies
 * its current value.
 *
 * @property path Dotted path identifying the node.
 * @property type Logical type of the value.
 * @property visibility Whether the node may surface in production mode.
 * @property description Human-readable summary.
 * @property reader Supplies the current [Value].
 * @property unit Optional unit string (e.g. "ms", "bytes").
 */
public data class Node(
    val path: String,
    val type: NodeType,
    val visibility: Visibility = Visibility.Debug,
    val description: String,
    val reader: () -> Value,
    val unit: String? = null,
) {
  /**
   * Drops the reader, so two nodes that differ only in their reader give equal metadata, while
   * Node's own equality also compares the reader closure.
   */
  fun toMetadata() =
      NodeMetadata(
          path = path,
          type = type,
          visibility = visibility,
          description = description,
          unit = unit,
      )
}
