/*
 * Holds an enum-valued component attribute, serves it as a Kotlin property delegate, and registers
 * itself in the component's attributeSlots when constructed. The untyped get and set exchange the
 * enum's ordinal: get returns value.ordinal, and set(2) looks up enumClass.enumConstants[2]. A
 * non-Int argument throws ClassCastException, and an out-of-range ordinal throws
 * ArrayIndexOutOfBoundsException.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

public class EnumAttribute<T : Enum<T>>(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    private val enumClass: Class<T>,
    initialValue: T,
) : TypedAbstractAttribute<T>(key, component, attributeIndex) {

  public var value: T = initialValue

  init {
    component.attributeSlots[attributeIndex] = this
  }

  public operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  override fun set(value: Any) {
    val _value = enumClass.enumConstants[value as Int]
    if (this.value == _value) {
      return
    }
    this.value = _value
  }

  override fun get(): Any {
    return this.value.ordinal
  }

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T): Unit {
    if (this.value == value) {
      return
    }
    this.value = value
    stampNewVersion()
  }
}
