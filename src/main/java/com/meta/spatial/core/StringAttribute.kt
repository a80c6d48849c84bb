package com.meta.spatial.core

import kotlin.reflect.KProperty

class StringAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: String,
) : TypedAbstractAttribute<String>(key, component, attributeIndex) {
  var value: String = initialValue

  init {
    // Registers itself in the component's slot on construction, replacing whatever held that
    // index.
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): String {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
    // An equal value returns early, so the version and the component's mutation version move only
    // on a real change.
    if (this.value == value) {
      return
    }
    this.value = value
    stampNewVersion()
  }

  /**
   * Like the delegated setter, a change advances both versions. The cast throws for anything that is not
   * a String.
   */
  override fun set(value: Any) {
    value as String
    if (this.value == value) {
      return
    }
    this.value = value
    stampNewVersion()
  }

  override fun get(): Any {
    return value
  }
}
