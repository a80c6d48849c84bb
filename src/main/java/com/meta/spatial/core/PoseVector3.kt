/*
 * Vector3 with the same change tracking as PoseQuaternion. Each setter of x, y or z writes the
 * value and, if the weakly held WatchedPose parent is still alive, calls its markDirty.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

class PoseVector3 : Vector3 {
  internal lateinit var parent: WeakReference<WatchedPose>

  constructor(value: Vector3) : super(value.x, value.y, value.z)

  internal constructor(parent: WatchedPose, value: Vector3) : this(value) {
    this.parent = WeakReference(parent)
  }

  override var x: Float
    get() = super.x
    set(value) {
      // Writing an unchanged value returns early, so markDirty is not called.
      if (super.x == value) {
        return
      }
      super.x = value
      parent.get()?.markDirty(this)
    }

  override var y: Float
    get() = super.y
    set(value) {
      if (super.y == value) {
        return
      }
      super.y = value
      parent.get()?.markDirty(this)
    }

  override var z: Float
    get() = super.z
    set(value) {
      if (super.z == value) {
        return
      }
      super.z = value
      parent.get()?.markDirty(this)
    }
}
