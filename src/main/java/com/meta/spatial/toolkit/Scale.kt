/*
 * Declares a Scale component holding one Vector3 attribute, scale, with a companion describing its
 * single-slot layout by key, name, index and type. The property delegates to a Vector3Attribute
 * bound to R.id.scale_scale at slot 0, and every companion table maps that key to the same slot.
 * The default value is (1,1,1).
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

class Scale
@JvmOverloads
constructor(scale: Vector3 = Vector3(1.0f, 1.0f, 1.0f)) : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

  init {
    // One slot, matching attributeCount() and the index 0 used by the scale delegate.
    initLayout(1)
  }

  var scale by Vector3Attribute(scaleId, this, 0, scale)

  override fun typeID(): Int = classId

  override fun companion(): ComponentCompanion = Scale

  override fun companionUnsafe(): ComponentCompanion = Scale

  companion object : ComponentCompanion {

    override val createDefaultInstance: () -> Scale = { Scale() }

    private val classId: Int = R.id.scale_class

    override val id: Int
      get() = classId

    val attributeNames_: Array<String> = arrayOf(
                                               "scale")
    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Any key but R.id.scale_scale maps to -1.
     */
    override fun keyToIndex(key: Int): Int = when (key)  {
      R.id.scale_scale -> 0
      else -> -1
    }

    /**
     * Three for the one Vector3 attribute, in the same position where RoundedBox counts 9 for its
     * three vectors.
     */
    val attributeTypeCounts_ = intArrayOf(0, 0, 3, 0)

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    val attributeKeys_: IntArray = intArrayOf(
                                       R.id.scale_scale)
    override fun attributeKeys(): IntArray = attributeKeys_

    val attributeTypes_: IntArray = intArrayOf(
                                         AttributePrimitive.VECTOR3.ordinal)
    override fun attributeTypes(): IntArray = attributeTypes_

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
                                                                             R.id.scale_scale to Pair(RegisteredAttributeType.VECTOR3,"scale"))
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun attributeCount(): Int = 1

    val scaleId: Int = R.id.scale_scale
    /**
     * Shared attribute data for the scale key, built once with the companion.
     */
    val scaleData: Vector3AttributeData = Vector3AttributeData(scaleId)

    val keyStringToKeyIntMap_ = mapOf(
        "scale" to R.id.scale_scale)

    /**
     * Only "scale" resolves; any other name gives null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

  }

}
