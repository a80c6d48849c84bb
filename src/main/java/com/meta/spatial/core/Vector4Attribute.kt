/*
 * Component attribute storing a Vector4 inside a WatchedVector4 bound to this attribute. Delegated
 * and untyped writes both ignore equal values; otherwise they wrap the new vector and stamp a
 * version.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class Vector4Attribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Vector4
) : TypedAbstractAttribute<Vector4>(key, component, attributeIndex) {
  internal var value: WatchedVector4 = WatchedVector4(this, initialValue)

  /**
   * Registers itself in the component's attribute slot at attributeIndex during construction.
   */
  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(
      thisRef: Any?,
      property: KProperty<*>,
  ): Vector4 {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(
      thisRef: Any?,
      property: KProperty<*>,
      value: Vector4
  ) {
    // Skipping equal values avoids a version bump when nothing changed.
    if (this.value == value) {
      return
    }

    this.value = WatchedVector4(this, value)
    stampNewVersion()
  }

  /**
   * Like setValue, a change bumps version and lastMutationVersion.
   */
  override fun set(value: Any) {
    val newVector = value as Vector4
    if (this.value == newVector) {
      return
    }
    this.value = WatchedVector4(this, newVector)
    stampNewVersion()
  }

  override fun get(): Any {
    return value
  }

  /**
   * The identity check stops a replaced, stale wrapper from stamping a version.
   */
  internal fun markDirty(potentialValue: WatchedVector4) {
    if (potentialValue === value) {
      stampNewVersion()
    }
  }
}
