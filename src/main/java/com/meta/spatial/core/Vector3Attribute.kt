/*
 * Component attribute holding a Vector3, read and written through Kotlin property delegation or
 * the untyped get and set. The stored value is always a WatchedVector3 tied to this attribute. Any
 * write of a different value replaces that wrapper and stamps a new version.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class Vector3Attribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Vector3
) : TypedAbstractAttribute<Vector3>(key, component, attributeIndex) {
  internal var value: WatchedVector3 = WatchedVector3(this, initialValue)

  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(
      thisRef: Any?,
      property: KProperty<*>,
  ): Vector3 {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(
      thisRef: Any?,
      property: KProperty<*>,
      value: Vector3
  ) {
    // An equal value is skipped, so no version is stamped.
    if (this.value == value) {
      return
    }

    this.value = WatchedVector3(this, value)
    stampNewVersion()
  }

  /**
   * Like setValue, a change bumps version and lastMutationVersion.
   */
  override fun set(value: Any) {
    val newVector = value as Vector3
    if (this.value == newVector) {
      return
    }
    this.value = WatchedVector3(this, newVector)
    stampNewVersion()
  }

  override fun get(): Any {
    return value
  }

  /**
   * Only the current wrapper may stamp a version; a wrapper already replaced by a later set is
   * ignored.
   */
  internal fun markDirty(potentialValue: WatchedVector3) {
    if (potentialValue === value) {
      stampNewVersion()
    }
  }
}
