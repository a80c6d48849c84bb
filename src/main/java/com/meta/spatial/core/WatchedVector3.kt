package com.meta.spatial.core

import java.lang.ref.WeakReference

/**
 * Vector3 that marks its weakly held Vector3Attribute dirty whenever x, y or z changes to a
 * different value.
 */
internal class WatchedVector3(attribute: Vector3Attribute, value: Vector3) : Vector3(value.x, value.y, value.z) {
  private val attribute = WeakReference(attribute)

  override var x: Float
    get() = super.x
    set(value) {
      // Float comparison follows IEEE rules, so assigning NaN over NaN still marks dirty, while
      // -0f over 0f does not.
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

  /**
   * Compares components only, so this equals a plain Vector3 holding the same x, y and z.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is Vector3) {
      return false
    }
    return x == other.x && y == other.y && z == other.z
  }
}
