/*
 * Defines a component that stores one Entity reference, read and written through the entity
 * property. The companion describes that single attribute to the component system. Its key, type,
 * name, index and count all describe one slot at index 0.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/**
 * The default argument is the null entity, which is what createDefaultInstance produces.
 */
class TransformParent(entity: Entity = Entity.nullEntity()) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  /**
   * Kotlin runs initializers in declaration order, so this layout for one attribute is set up
   * before the entity delegate below is created.
   */
  init {
    initLayout(1)
  }

  /**
   * Stored at index 0 under key entityId, which matches keyToIndex. The constructor argument is
   * the initial value.
   */
  var entity: Entity by EntityAttribute(entityId, this, 0, entity)

  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }

  companion object : ComponentCompanion {
    override val id = R.id.transform_parent_class
    val attributeTypeCounts_ = intArrayOf(0, 1, 0, 0)
    val attributeKeys_ = intArrayOf(R.id.transform_parent_entity)
    val attributeTypes_ = intArrayOf(AttributePrimitive.ENTITY.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("entity" to R.id.transform_parent_entity)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.transform_parent_entity to Pair(RegisteredAttributeType.ENTITY, "entity"))
    val attributeNames_ = arrayOf("entity")

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Maps the single key to slot 0, and any other key gives -1.
     */
    override fun keyToIndex(key: Int): Int {
      if (key == R.id.transform_parent_entity) {
        return 0
      }
      return -1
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

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    /**
     * Looks up an attribute by name, and unknown names return null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    override val createDefaultInstance: () -> TransformParent = { TransformParent() }

    val entityId = R.id.transform_parent_entity
    val entityData = EntityAttributeData(entityId)

    /**
     * Agrees with the one key, the one name and initLayout(1).
     */
    override fun attributeCount(): Int {
      return 1
    }
  }
}
