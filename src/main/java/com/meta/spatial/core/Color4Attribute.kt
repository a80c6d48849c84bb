/*
 * Holds a Color4 as one attribute of a component and puts itself into the component's slot array
 * at its own index when constructed. Delegated reads first check that the component is neither
 * recycled nor stale. Changing writes store the value wrapped in a new WatchedColor4 and stamp a
 * new version. The untyped set/get pair exchanges the color as a Vector4.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class Color4Attribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Color4,
) :
    TypedAbstractAttribute<Color4>(
        key,
        component,
        attributeIndex,
    ) {

  internal var value: WatchedColor4 = WatchedColor4(this, initialValue)

  init {
    // Fills the slot that initLayout left null; initLayout must have run first.
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Color4 {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return this.value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Color4) {
    // An equal value, compared by clamped channels, leaves the version unchanged.
    if (this.value == value) return
    this.value = WatchedColor4(this, value)
    stampNewVersion()
  }

  /**
   * Throws ClassCastException for anything but a Vector4, and, like setValue, updates the
   * version.
   */
  override fun set(value: Any) {
    val colorValue = value as Vector4
    val newValue = Color4(colorValue.x, colorValue.y, colorValue.z, colorValue.w)
    if (this.value == newValue) return
    this.value = WatchedColor4(this, newValue)
    stampNewVersion()
  }

  override fun get(): Any = Vector4(value.red, value.green, value.blue, value.alpha)

  // Bumps the version only when the given value is still the current one
  internal fun markDirty(potentialValue: WatchedColor4) {
    if (potentialValue === value) {
      stampNewVersion()
    }
  }
}
