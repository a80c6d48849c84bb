/*
 * Holds a Uri attribute of a component and exposes it as a Kotlin delegated property, registering
 * itself in the component's attributeSlots at attributeIndex. Reads pass the recycle and staleness
 * checks first. Writes store the value and bump versions only when the new Uri differs by equals,
 * so an equal write leaves versions unchanged.
 */
package com.meta.spatial.core

import android.net.Uri
import kotlin.reflect.KProperty

class URIAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Uri,
) :
    TypedAbstractAttribute<Uri>(
        key,
        component,
        attributeIndex,
    ) {
  init {
    component.attributeSlots[attributeIndex] = this
  }

  @PublishedApi
  internal var value = initialValue

  inline operator fun getValue(thisRef: Any?, property: KProperty<*>): Uri {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Uri) {
    if (this.value != value) {
      this.value = value
      stampNewVersion()
    }
  }

  /**
   * Like setValue, a change bumps both versions.
   */
  override fun set(value: Any) {
    val uri = value as Uri
    if (this.value != uri) {
      this.value = uri
      stampNewVersion()
    }
  }

  override fun get(): Any {
    return value
  }
}
