/*
 * Stores a component attribute's Pose as a WatchedPose that points back to this attribute, and
 * registers the attribute in the component's slot on construction. The value is read and written
 * as a Kotlin delegated property or through the untyped get and set. Either a replacement with an
 * unequal pose or an in-place edit of the current WatchedPose stamps a new version.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class PoseAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Pose,
) : TypedAbstractAttribute<Pose>(key, component, attributeIndex) {

  internal var value: WatchedPose = WatchedPose(this, initialValue.t, initialValue.q)

  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Pose {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }
  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Pose) {
    // The check uses Pose.equals on t and q, so writing an equal pose leaves the version
    // unchanged.
    if (this.value == value) return
    this.value = WatchedPose(this, value.t, value.q)
    stampNewVersion()
  }

  /**
   * A non-Pose argument throws ClassCastException. Like setValue, a change bumps both versions.
   */
  override fun set(value: Any) {
    val newValue = value as Pose
    if (this.value == newValue) return
    this.value = WatchedPose(this, newValue.t, newValue.q)
    stampNewVersion()
  }

  override fun get(): Any {
    return value
  }

  /**
   * Only edits to the current WatchedPose count, so one replaced by a later set no longer stamps a
   * version.
   */
  internal fun markDirty(potentialValue: WatchedPose) {
    if (potentialValue === value) {
      stampNewVersion()
    }
  }
}
