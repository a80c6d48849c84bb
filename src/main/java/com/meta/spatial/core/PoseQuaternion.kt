/*
 * Quaternion whose component setters report real changes to a weakly held WatchedPose parent, so
 * in-place edits to a pose's rotation reach its attribute.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

class PoseQuaternion : Quaternion {
  /**
   * Only the internal constructor sets this. Changing a component on an instance built with the
   * public constructor reads it uninitialized and throws.
   */
  internal lateinit var parent: WeakReference<WatchedPose>

  constructor(value: Quaternion) : super(value.w, value.x, value.y, value.z)

  internal constructor(parent: WatchedPose, value: Quaternion) : this(value) {
    this.parent = WeakReference(parent)
  }

  override var x: Float
    get() = super.x
    set(value) {
      if (super.x == value) return
      super.x = value
      parent.get()?.markDirty(this)
    }

  override var y: Float
    get() = super.y
    set(value) {
      if (super.y == value) return
      super.y = value
      parent.get()?.markDirty(this)
    }

  override var z: Float
    get() = super.z
    set(value) {
      if (super.z == value) return
      super.z = value
      parent.get()?.markDirty(this)
    }

  override var w: Float
    get() = super.w
    set(value) {
      if (super.w == value) return
      super.w = value
      parent.get()?.markDirty(this)
    }
}
