/*
 * Vector2 whose x and y setters notify the owning Vector2Attribute, held by weak reference, only
 * when a value actually changes. Assigning the current value returns early, and changes still
 * apply silently once the attribute is collected.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

internal class WatchedVector2(attribute: Vector2Attribute, value: Vector2) : Vector2(value.x, value.y) {
  private val attribute = WeakReference(attribute)

  override var x: Float
    get() = super.x
    set(value) {
      if (super.x == value) {
        return
      }
      super.x = value
      attribute.get()?.markDirty(this)
    }

  override var y: Float
    get() = super.y
    set(value) {
      if (super.y == value) {
        return
      }
      super.y = value
      attribute.get()?.markDirty(this)
    }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is Vector2) {
      return false
    }
    return x == other.x && y == other.y
  }
}
