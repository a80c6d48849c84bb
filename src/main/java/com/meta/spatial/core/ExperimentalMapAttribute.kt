/*
 * Exposes a MapDelegate as a delegated property while keeping the raw map for get and set;
 * construction registers this object in the component's slot, and version lives in the component's
 * array at that index.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class ExperimentalMapAttribute<KeyT : Any, ValT : Any>(
    private val key: Int,
    private val component: ComponentBase,
    private val attributeIndex: Int,
) : AbstractAttribute {
  var mapDelegate: MapDelegate<KeyT, ValT> = MapDelegate(component, this)
  var map: MutableMap<KeyT, ValT> = mutableMapOf()

  init {
    component.attributeSlots[attributeIndex] = this
  }

  override var version: ULong
    get() = component.attributeVersions[attributeIndex]
    set(value) {
      component.attributeVersions[attributeIndex] = value
    }

  operator fun getValue(
      thisRef: Any?,
      property: KProperty<*>,
  ): MapDelegate<KeyT, ValT> {
    return mapDelegate
  }

  operator fun setValue(
      thisRef: Any?,
      property: KProperty<*>,
      value: MapDelegate<KeyT, ValT>,
  ) {
    this.mapDelegate = value
  }

  override fun set(value: Any) {
    // Only the map type is checked at runtime; key and value types are erased.
    map = value as MutableMap<KeyT, ValT>
  }

  override fun get(): Any {
    return map
  }
}
