/*
 * Long component attribute used as a delegated property; reads check whether the component is
 * recycled or old, and writes stamp a version only on change.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

internal class LongAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Long,
) : TypedAbstractAttribute<Long>(key, component, attributeIndex) {
  var value = initialValue

  init {
    // Construction places this attribute in the component's slot at attributeIndex.
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Long {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
    // Writing 5L over 5L skips stampNewVersion, leaving the version unchanged.
    if (this.value != value) {
      this.value = value
      stampNewVersion()
    }
  }

  /**
   * Like setValue, a change advances both versions; a non-Long argument throws
   * ClassCastException.
   */
  override fun set(value: Any) {
    val castVal = value as Long
    if (this.value != castVal) {
      this.value = castVal
      stampNewVersion()
    }
  }

  /**
   * Boxed value, read without recycle or age checks.
   */
  override fun get(): Any {
    return value
  }
}
