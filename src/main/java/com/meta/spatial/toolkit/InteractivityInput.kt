/*
 * Defines an entity component with one Boolean flag, true by default. InteractivityInputSystem
 * reads the flag whenever the component changes, to decide whether to attach or detach an input
 * listener. The flag is stored through a BooleanAttribute delegate at layout index 0. The
 * companion exposes that single attribute through parallel tables keyed by
 * R.id.interactivity_input_enabled, covering its name, type count, key, primitive type, metadata
 * and string lookup.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType

/**
 * Component indicating that we might want to transform user input into interactivity events on the
 * entity that is hit.
 *
 * @property enabled Whether or not we should transform the user input into interactivity events.
 * @see InteractivityInputSystem
 */
class InteractivityInput(enabled: Boolean = true) : ComponentBase() {
  override var cachable = CB_EnableCaching

  init {
    // Sizes the layout for the single attribute before the enabled delegate below is built, since
    // initializers run in declaration order.
    initLayout(1)
  }

  var enabled: Boolean by BooleanAttribute(enabledId, this, 0, enabled)

  override fun typeID(): Int {
    return Companion.id
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }

  companion object : ComponentCompanion {
    override val id: Int = R.id.interactivity_input_class

    val enabledId = R.id.interactivity_input_enabled
    val enabledData = BooleanAttributeData(enabledId)

    /**
     * Default instances start enabled, so a component added without arguments makes the system
     * attach a listener.
     */
    override val createDefaultInstance: () -> InteractivityInput = { ->
      InteractivityInput()
    }

    override fun attributeCount(): Int {
      return 1
    }

    val attributeNames_ = arrayOf("enabled")

    override fun attributeNames(): Array<String> {
      return Companion.attributeNames_
    }

    override fun keyToIndex(key: Int): Int {
      if (key == enabledId) {
        return 0
      }
      // Any key other than the enabled key is unknown to this component.
      return -1
    }

    override fun attributeTypeCounts(): IntArray {
      return Companion.attributeTypeCounts_
    }

    val attributeTypeCounts_ = intArrayOf(1, 0, 0, 0)

    override fun attributeKeys(): IntArray {
      return Companion.attributeKeys_
    }

    val attributeKeys_ = intArrayOf(R.id.interactivity_input_enabled)

    override fun attributeTypes(): IntArray {
      return Companion.attributeTypes_
    }

    /**
     * The Boolean is stored as an INT primitive here, while attrMetaData_ registers it as BOOLEAN.
     */
    val attributeTypes_ = intArrayOf(*listOf(AttributePrimitive.INT).map { it.ordinal }.toIntArray())

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return Companion.attrMetaData_
    }

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.interactivity_input_enabled to Pair(RegisteredAttributeType.BOOLEAN, "enabled"))

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return Companion.enumClassesMap_
    }

    /**
     * Empty because this component has no enum attributes.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()

    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return Companion.keyStringToKeyIntMap_[keyString]
    }

    /**
     * keyStringToKeyIntMap returns null for any name other than "enabled", as a Map lookup does
     * for missing keys.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("enabled" to R.id.interactivity_input_enabled)
  }
}
