package com.meta.spatial.core

import java.lang.ref.WeakReference

/**
 * Vector4 whose four component setters mark the weakly held Vector4Attribute dirty, but only when
 * the new value differs from the stored one.
 */
internal class WatchedVector4(attribute: Vector4Attribute, value: Vector4) :
    Vector4(value.x, value.y, value.z, value.w) {
  private val attribute = WeakReference(attribute)

  override var x: Float
    get() = super.x
    set(value) {
      // Float comparison follows IEEE rules, so NaN never matches itself and always marks dirty,
      // while -0f and 0f count as equal.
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

  override var z: Float
    get() = super.z
    set(value) {
      if (super.z == value) {
        return
      }
      super.z = value
      attribute.get()?.markDirty(this)
    }

  override var w: Float
    get() = super.w
    set(value) {
      if (super.w == value) {
        return
      }
      super.w = value
      attribute.get()?.markDirty(this)
    }

  /**
   * Compares components only, so this equals a plain Vector4 holding the same x, y, z and w.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is Vector4) {
      return false
    }
    return x == other.x && y == other.y && z == other.z && w == other.w
  }
}
