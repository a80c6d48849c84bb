package com.meta.spatial.introspection

/**
 * Logical display and encoding semantics for a [Node].
 */
public enum class NodeType {
  /** Monotonically increasing count (e.g. frames, events). */
  Counter,

  /** Instantaneous measurement that may rise or fall (e.g. memory usage). */
  Gauge,

  /** Informational string or boolean flag (e.g. build name, feature enabled). */
  Info,

  /** Short free-form text. */
  Text,
}
