/*
 * Stores a UUID attribute of a component behind Kotlin property delegation, registering itself in
 * attributeSlots at attributeIndex on construction. Reads run the recycle and staleness checks.
 * Both setValue and set store the value and stamp a new version only when the UUID differs by
 * equals.
 */
package com.meta.spatial.core

import java.util.UUID
import kotlin.reflect.KProperty

class UUIDAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: UUID,
) :
    TypedAbstractAttribute<UUID>(
        key,
        component,
        attributeIndex,
    ) {
  init {
    component.attributeSlots[attributeIndex] = this
  }

  @PublishedApi
  internal var value = initialValue

  inline operator fun getValue(thisRef: Any?, property: KProperty<*>): UUID {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: UUID) {
    if (this.value != value) {
      this.value = value
      stampNewVersion()
    }
  }

  /**
   * Like setValue, a change bumps both versions.
   */
  override fun set(value: Any) {
    // A value that is not a UUID fails here with ClassCastException.
    val uuid = value as UUID
    if (this.value != uuid) {
      this.value = uuid
      stampNewVersion()
    }
  }

  override fun get(): Any {
    return value
  }
}
