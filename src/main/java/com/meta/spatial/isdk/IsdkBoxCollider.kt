/*
 * Defines a box collider component that holds size and offset as two Vector3 attributes. It
 * defaults to 0.1 per side and a zero offset. The companion supplies the attribute schema: keys,
 * names, primitive types, per-primitive counts and metadata. The schema is indexed so that sizeId
 * maps to slot 0 and offsetId to slot 1. The property delegates read and write those same slots.
 * So initLayout, attributeCount, keyToIndex, the arrays and the delegate indices must change
 * together.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

/**
 * Box collider component for ISDK interactions.
 *
 * @property size The size of the box collider.
 * @property offset The offset of the box collider.
 */
class IsdkBoxCollider
@JvmOverloads
constructor(
    size: Vector3 = Vector3(0.1f, 0.1f, 0.1f),
    offset: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
) : ComponentBase() {
  override fun typeID(): Int = classTypeId

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  override var cachable: Boolean = CB_EnableCaching

  init {
    // Reserves two attribute slots, matching attributeCount and delegate indices 0 and 1.
    initLayout(2)
  }

  companion object : ComponentCompanion {
    override val id: Int get() = classTypeId

    override fun attributeNames(): Array<String> = attributeNames_

    override val createDefaultInstance: () -> IsdkBoxCollider = { IsdkBoxCollider() }

    /**
     * Maps an attribute key to its slot; any other key gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          sizeId -> 0
          offsetId -> 1
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name other than "size" or "offset".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun attributeCount(): Int = 2

    private val classTypeId = com.meta.spatial.isdk.R.id.isdk_box_collider_class

    /**
     * Two Vector3 attributes of three floats each give 6 float slots, and no slots of the other
     * primitive kinds.
     */
    val attributeTypeCounts_ =
        intArrayOf(
            0, // bool
            0, // int
            6, // float
            0, // str
        )

    val attributeKeys_ =
        intArrayOf(
            com.meta.spatial.isdk.R.id.isdk_box_collider_size,
            com.meta.spatial.isdk.R.id.isdk_box_collider_offset,
        )

    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
        )

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "size" to com.meta.spatial.isdk.R.id.isdk_box_collider_size,
            "offset" to com.meta.spatial.isdk.R.id.isdk_box_collider_offset,
        )

    val attrMetaData_ =
        mapOf(
            com.meta.spatial.isdk.R.id.isdk_box_collider_size to
                Pair(RegisteredAttributeType.VECTOR3, "size"),
            com.meta.spatial.isdk.R.id.isdk_box_collider_offset to
                Pair(RegisteredAttributeType.VECTOR3, "offset"),
        )

    val attributeNames_: Array<String> = arrayOf("size", "offset")

    val sizeId: Int = com.meta.spatial.isdk.R.id.isdk_box_collider_size

    val offsetId: Int = com.meta.spatial.isdk.R.id.isdk_box_collider_offset

    val sizeData: Vector3AttributeData = Vector3AttributeData(sizeId)

    val offsetData: Vector3AttributeData = Vector3AttributeData(offsetId)
  }

  // Stores size in slot 0 under sizeId, starting from the constructor argument.
  var size: Vector3 by Vector3Attribute(sizeId, this, 0, size)

  var offset: Vector3 by Vector3Attribute(offsetId, this, 1, offset)
}
