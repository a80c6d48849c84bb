/*
 * Declares a component holding one Entity attribute, rootEntity, which records the entity a glXF
 * asset is attached to. Each instance reads and writes that value through an EntityAttribute
 * delegate at slot 0. The companion object describes the attribute to the component system: its
 * key, name and type, and how a key or name maps to the slot.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.CB_EnableCaching

/**
 * Internal component containing the [Entity] that the glXF asset is attached to.
 *
 * @param rootEntity The [Entity] that the glXF asset is attached to and the root of the glXF asset.
 */
class GLXFRoot(rootEntity: Entity = Entity.nullEntity()) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Reserves layout for exactly one attribute, matching attributeCount() and the delegate's
    // index 0. Init blocks and property initializers run in declaration order, so this runs before
    // the delegate below is created.
    initLayout(1)
  }

  var rootEntity: Entity by EntityAttribute(rootEntityId, this, 0, rootEntity)

  override fun typeID(): Int = classId

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val id: Int get() = classId

    override val createDefaultInstance: () -> GLXFRoot = { GLXFRoot() }

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * The only known key maps to slot 0, the delegate's index; any other key yields -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          rootEntityId -> 0
          else -> -1
        }

    override fun attributeTypeCounts() = attributeTypeCounts_

    override fun attributeKeys() = attributeKeys_

    override fun attributeTypes() = attributeTypes_

    override fun attributeMetaData() = attrMetaData_

    override fun enumClassesMap() = enumClassesMap_

    /**
     * An unknown name gives null, as Map.get does.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_.get(keyString)

    override fun attributeCount(): Int = 1

    private val classId = R.id.glxfroot_class

    val attributeTypeCounts_ =
        intArrayOf(
            0,
            1,
            0,
            0,
        )

    val attributeKeys_ = intArrayOf(R.id.glxfroot_root_entity)

    val attributeTypes_ = intArrayOf(AttributePrimitive.ENTITY.ordinal)

    val enumClassesMap_ = emptyMap<Int, Class<out Enum<*>>>()

    val keyStringToKeyIntMap_ = mapOf("rootEntity" to R.id.glxfroot_root_entity)

    val attrMetaData_ =
        mapOf(R.id.glxfroot_root_entity to Pair(RegisteredAttributeType.ENTITY, "rootEntity"))

    val attributeNames_ = arrayOf("rootEntity")

    val rootEntityId = R.id.glxfroot_root_entity

    val rootEntityData = EntityAttributeData(rootEntityId)
  }
}
