/*
 * Holds an Entity-valued attribute of a component and exposes it as a Kotlin property delegate. On
 * construction it puts itself into the component's attributeSlots at attributeIndex, replacing
 * whatever that slot held. Reads first check that the component is neither recycled nor old.
 * Writes with an equal value return early, and only a real change stamps a new version.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

public class EntityAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Entity,
) : TypedAbstractAttribute<Entity>(key, component, attributeIndex) {
  public var value: Entity = initialValue

  init {
    component.attributeSlots[attributeIndex] = this
  }

  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Entity {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  /**
   * Like setValue, a change bumps version and lastMutationVersion. A non-Entity
   * value throws ClassCastException.
   */
  override fun set(value: Any) {
    val _value = value as Entity
    if (this.value == _value) {
      return
    }
    this.value = value
    stampNewVersion()
  }

  override fun get(): Any {
    return this.value
  }

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Entity): Unit {
    if (this.value == value) {
      return
    }
    this.value = value
    stampNewVersion()
  }
}
