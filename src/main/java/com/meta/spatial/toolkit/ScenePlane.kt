/*
 * Defines a cached data-model component for a plane with a name, a type, an offset and extents,
 * which default to empty strings and zero vectors. Each property is a delegate bound to a resource
 * id and a slot index from 0 to 3 in a four-slot layout. The companion exposes the same four
 * attributes as arrays and maps keyed by those ids, so their order must match the slot indices.
 * Both typeID and companion lookups resolve to the companion and its id.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

class ScenePlane
@JvmOverloads
constructor(
    name: String = "",
    type: String = "",
    offset: Vector3 = Vector3(0f, 0f, 0f),
    extents: Vector3 = Vector3(0f, 0f, 0f),
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Kotlin runs this block before the property delegates declared below it, so the four slots
    // they index by 0 to 3 exist when the delegates bind to them.
    initLayout(4)
  }

  var name: String by StringAttribute(nameId, this, 0, name)
  var type: String by StringAttribute(typeId, this, 1, type)
  var offset: Vector3 by Vector3Attribute(offsetId, this, 2, offset)
  var extents: Vector3 by Vector3Attribute(extentsId, this, 3, extents)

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
    override val id: Int = R.id.scene_plane_class

    val attributeTypeCounts_ = intArrayOf(0, 0, 6, 2)
    /**
     * attributeKeys_, attributeTypes_ and attributeNames_ are index-aligned with keyToIndex; for
     * example, position 2 is offset, a VECTOR3, in all three.
     */
    val attributeKeys_ =
        intArrayOf(
            R.id.scene_plane_name,
            R.id.scene_plane_type,
            R.id.scene_plane_offset,
            R.id.scene_plane_extents,
        )
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
        )
    /**
     * No attribute here is an enum, so this map stays empty.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap<Int, Class<out Enum<*>>>()
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "name" to R.id.scene_plane_name,
            "type" to R.id.scene_plane_type,
            "offset" to R.id.scene_plane_offset,
            "extents" to R.id.scene_plane_extents,
        )
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.scene_plane_name to Pair(RegisteredAttributeType.STRING, "name"),
            R.id.scene_plane_type to Pair(RegisteredAttributeType.STRING, "type"),
            R.id.scene_plane_offset to Pair(RegisteredAttributeType.VECTOR3, "offset"),
            R.id.scene_plane_extents to Pair(RegisteredAttributeType.VECTOR3, "extents"),
        )
    val attributeNames_ = arrayOf<String>("name", "type", "offset", "extents")

    /**
     * Builds a plane with every attribute at its default value.
     */
    override val createDefaultInstance: () -> ScenePlane = { ScenePlane() }

    val nameId = R.id.scene_plane_name
    val typeId = R.id.scene_plane_type
    val offsetId = R.id.scene_plane_offset
    val extentsId = R.id.scene_plane_extents

    val nameData = StringAttributeData(nameId)
    val typeData = StringAttributeData(typeId)
    val offsetData = Vector3AttributeData(offsetId)
    val extentsData = Vector3AttributeData(extentsId)

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    override fun attributeCount(): Int {
      return 4
    }

    /**
     * Maps an attribute resource id to its slot; for example, the offset id yields 2, and any id
     * outside this component yields -1.
     */
    override fun keyToIndex(key: Int): Int {
      if (key == R.id.scene_plane_name) {
        return 0
      }
      if (key == R.id.scene_plane_type) {
        return 1
      }
      if (key == R.id.scene_plane_offset) {
        return 2
      }
      if (key == R.id.scene_plane_extents) {
        return 3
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
     * Looks up by the plain property name, for example "extents"; an unknown name gives null
     * rather than -1.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }
  }
}
