/*
 * Int component attribute used as a delegated property; reads run the component's recycle and age
 * checks, and only changing writes stamp a new version.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

internal class IntAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Int,
) : TypedAbstractAttribute<Int>(key, component, attributeIndex) {
  var value = initialValue

  init {
    // Construction fills the component's slot at attributeIndex with this attribute.
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Int {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
    // An equal write returns early, so the version moves only on a real edit.
    if (this.value != value) {
      this.value = value
      stampNewVersion()
    }
  }

  /**
   * Like setValue, a change advances both versions; a non-Int argument throws
   * ClassCastException.
   */
  override fun set(value: Any) {
    val castVal = value as Int
    if (this.value != castVal) {
      this.value = castVal
      stampNewVersion()
    }
  }

  /**
   * Boxed value, read without the recycle and age checks.
   */
  override fun get(): Any {
    return value
  }
}
