package com.meta.spatial.core

/**
 * Non-type-specific interface for attributes within a ComponentBase component.
 */
internal interface AbstractAttribute {
  fun get(): Any

  /**
   * Untyped write; implementations cast value to their own boxed type.
   */
  fun set(value: Any)

  var version: ULong
}
