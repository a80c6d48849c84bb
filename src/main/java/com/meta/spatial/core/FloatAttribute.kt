/*
 * Float component attribute used as a delegated property; reads run the component's recycle and
 * age checks, and writes stamp a new version only on change.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

internal class FloatAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Float,
) : TypedAbstractAttribute<Float>(key, component, attributeIndex) {

  var value = initialValue

  init {
    // Construction stores this attribute in the component's slot at attributeIndex.
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Float {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Float) {
    // Float comparison is IEEE here: writing -0f over 0f stamps nothing, while NaN over NaN stamps
    // every time.
    if (this.value != value) {
      this.value = value
      stampNewVersion()
    }
  }

  /**
   * Like setValue, a change advances both versions; a non-Float argument throws
   * ClassCastException.
   */
  override fun set(value: Any) {
    val castVal = value as Float
    if (this.value != castVal) {
      this.value = castVal
      stampNewVersion()
    }
  }

  /**
   * Returns the boxed value without the checks that getValue runs.
   */
  override fun get(): Any {
    return value
  }
}
