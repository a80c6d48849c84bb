package com.meta.spatial.introspection

/** Controls whether a [Node] may be exposed in production mode. */
public enum class Visibility {
  /** Only exposed outside production mode. */
  Debug,

  /** Safe to expose in production mode. */
  ProductionSafe,
}
