/*
 * Holds a Vector2 attribute as a WatchedVector2 built with a reference to this attribute.
 * Replacing the value wraps a new WatchedVector2 and stamps a version only when the value differs
 * from the current one.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class Vector2Attribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Vector2,
) :
    TypedAbstractAttribute<Vector2>(
        key,
        component,
        attributeIndex,
    ) {
  init {
    component.attributeSlots[attributeIndex] = this
  }

  @PublishedApi
  internal var value = WatchedVector2(this, initialValue)

  inline operator fun getValue(thisRef: Any?, property: KProperty<*>): Vector2 {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Vector2) {
    if (this.value != value) {
      this.value = WatchedVector2(this, value)
      stampNewVersion()
    }
  }

  override fun set(value: Any) {
    val vector = value as Vector2
    if (this.value != vector) {
      this.value = WatchedVector2(this, vector)
      stampNewVersion()
    }
  }

  override fun get(): Any {
    return value
  }

  internal fun markDirty(potentialValue: WatchedVector2) {
    // The identity check means only the currently held WatchedVector2 can bump versions; one that
    // has already been replaced is ignored.
    if (potentialValue === this.value) {
      stampNewVersion()
    }
  }
}
