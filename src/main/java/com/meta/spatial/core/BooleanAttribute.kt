/*
 * Stores a boolean component attribute as a property delegate, registering itself in the
 * component's attribute slots.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

internal class BooleanAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Boolean,
) : TypedAbstractAttribute<Boolean>(key, component, attributeIndex) {
  var value: Boolean = initialValue

  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
    // Equal writes return early, so the version changes only on real changes.
    if (this.value == value) {
      return
    }
    this.value = value
    stampNewVersion()
  }

  override fun set(value: Any) {
    // Untyped values arrive as Int: nonzero is true (2 gives true), and a non-Int value throws.
    val unboxed = (value as Int) != 0
    if (this.value == unboxed) {
      return
    }
    this.value = unboxed
    stampNewVersion()
  }

  /**
   * Returns 1 or 0, the Int form set expects.
   */
  override fun get(): Any {
    return if (value) 1 else 0
  }
}
