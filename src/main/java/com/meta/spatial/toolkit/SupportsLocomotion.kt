/*
 * Declares a component type with no attributes, so attaching it only marks an entity. Its
 * companion reports the type id from R.id.supports_locomotion_class. It also returns empty key,
 * type, name, enum and metadata tables through the overridden accessors. createDefaultInstance
 * builds a fresh instance.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType

public class SupportsLocomotion() : ComponentBase() {
  /**
   * typeID and the companion's id both return id_2, so an instance and its companion always agree
   * on one id.
   */
  override fun typeID(): Int {
    return id_2
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }

  public override var cachable: Boolean = CB_EnableCaching

  init {
    // Zero matches attributeCount, which always returns 0.
    initLayout(0)
  }

  public companion object : ComponentCompanion {
    override val id: Int
      get() = id_2

    private val id_2: Int = R.id.supports_locomotion_class
    /**
     * All four counts are zero because the component declares no attributes.
     */
    val attributeTypeCounts_ =
        intArrayOf(
            0,
            0,
            0,
            0,
        )
    val attributeKeys_ = intArrayOf()
    val attributeTypes_ = intArrayOf()
    val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()
    val keyStringToKeyIntMap_ = mapOf<String, Int>()
    val attrMetaData_ = mapOf<Int, Pair<RegisteredAttributeType, String>>()
    val attributeNames_ = arrayOf<String>()

    override fun attributeCount(): Int {
      return 0
    }

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    override fun attributeMetaData(): kotlin.collections.Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    override fun enumClassesMap(): kotlin.collections.Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    /**
     * Every string misses the empty map, so this always returns null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    /**
     * With no attributes, every key maps to -1.
     */
    override fun keyToIndex(key: Int): Int {
      return -1
    }

    override val createDefaultInstance: () -> SupportsLocomotion = { SupportsLocomotion() }
  }
}
