/*
 * Pose whose t and q changes are reported to the owning PoseAttribute, held weakly so this pose
 * does not keep it alive. Setting either field to an unequal value wraps it in a component bound
 * to this pose and marks the attribute dirty.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

internal class WatchedPose(attribute: PoseAttribute, vt: Vector3, vq: Quaternion) :
    Pose(PoseVector3(vt), PoseQuaternion(vq)) {
  private val attribute = WeakReference(attribute)

  /**
   * Components built in the supertype call could not receive this pose, so their back-references
   * are set here.
   */
  init {
    (t as PoseVector3).parent = WeakReference(this)
    (q as PoseQuaternion).parent = WeakReference(this)
  }

  override var t: Vector3
    get() = super.t
    set(value) {
      // Equal values return without a dirty mark.
      if (super.t != value) {
        super.t = PoseVector3(this, value)
        attribute.get()?.markDirty(this)
      }
    }

  override var q: Quaternion
    get() = super.q
    set(value) {
      if (super.q != value) {
        super.q = PoseQuaternion(this, value)
        attribute.get()?.markDirty(this)
      }
    }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is Pose) {
      return false
    }
    return t == other.t && q == other.q
  }

  fun markDirty(potentialValue: PoseQuaternion) {
    // Only the current component may mark the attribute dirty; one already replaced through the
    // setter is ignored.
    if (potentialValue === super.q) {
      attribute.get()?.markDirty(this)
    }
  }

  fun markDirty(potentialValue: PoseVector3) {
    if (potentialValue === super.t) {
      attribute.get()?.markDirty(this)
    }
  }
}
