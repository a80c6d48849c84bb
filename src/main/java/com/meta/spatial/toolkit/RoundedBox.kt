/*
 * Declares a RoundedBox component holding three Vector3 attributes, min, max and radius, plus a
 * companion that describes that layout to the component system by key, name, index and type. Each
 * property delegates to a Vector3Attribute bound to a resource key and a slot index, and the
 * companion's tables map those same keys to the same slots. Default construction gives a box from
 * the origin to (1,1,1) with a radius of 0.1 on each axis.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

class RoundedBox
@JvmOverloads
constructor(
    min: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
    max: Vector3 = Vector3(1.0f, 1.0f, 1.0f),
    radius: Vector3 = Vector3(0.1f, 0.1f, 0.1f)
) : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

  init {
    // The slot count must match attributeCount() and the indices 0 to 2 used by the delegates
    // below.
    initLayout(3)
  }

  // Slot indices 0, 1 and 2 must agree with keyToIndex and with the order of attributeKeys_ and
  // attributeNames_.
  var min by Vector3Attribute(minId, this, 0, min)

  var max by Vector3Attribute(maxId, this, 1, max)

  var radius by Vector3Attribute(radiusId, this, 2, radius)

  override fun typeID(): Int = classId

  override fun companion(): ComponentCompanion = RoundedBox

  override fun companionUnsafe(): ComponentCompanion = RoundedBox

  companion object : ComponentCompanion {

    override val createDefaultInstance: () -> RoundedBox = { RoundedBox() }

    private val classId: Int = R.id.rounded_box_class

    override val id: Int
      get() = classId

    val attributeNames_: Array<String> = arrayOf(
                                               "min",
                                               "max",
                                               "radius")
    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Unknown keys give -1 rather than throwing.
     */
    override fun keyToIndex(key: Int): Int = when (key)  {
      R.id.rounded_box_min -> 0
      R.id.rounded_box_max -> 1
      R.id.rounded_box_radius -> 2
      else -> -1
    }

    /**
     * The third entry is three per Vector3 attribute: 3 attributes × 3 = 9, just as Scale's single
     * vector gives 3.
     */
    val attributeTypeCounts_ = intArrayOf(0, 0, 9, 0)

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    val attributeKeys_: IntArray = intArrayOf(
                                       R.id.rounded_box_min,
                                       R.id.rounded_box_max,
                                       R.id.rounded_box_radius)
    override fun attributeKeys(): IntArray = attributeKeys_

    val attributeTypes_: IntArray = intArrayOf(
                                         AttributePrimitive.VECTOR3.ordinal,
                                         AttributePrimitive.VECTOR3.ordinal,
                                         AttributePrimitive.VECTOR3.ordinal)
    override fun attributeTypes(): IntArray = attributeTypes_

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
                                                                             R.id.rounded_box_min to Pair(RegisteredAttributeType.VECTOR3,"min"),
                                                                             R.id.rounded_box_max to Pair(RegisteredAttributeType.VECTOR3,"max"),
                                                                             R.id.rounded_box_radius to Pair(RegisteredAttributeType.VECTOR3,"radius"))
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    /**
     * No attribute is an enum, so the map is empty.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun attributeCount(): Int = 3

    val minId: Int = R.id.rounded_box_min
    val minData: Vector3AttributeData = Vector3AttributeData(minId)

    val maxId: Int = R.id.rounded_box_max
    val maxData: Vector3AttributeData = Vector3AttributeData(maxId)

    val radiusId: Int = R.id.rounded_box_radius
    val radiusData: Vector3AttributeData = Vector3AttributeData(radiusId)

    val keyStringToKeyIntMap_ = mapOf(
        "min" to R.id.rounded_box_min,
        "max" to R.id.rounded_box_max,
        "radius" to R.id.rounded_box_radius)

    /**
     * Returns null for any name other than min, max or radius.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Mesh URI with the roundedbox host, parsed once when the companion is initialized.
     */
    val URI = Uri.parse("mesh://roundedbox")

    /**
     * Builds a fresh array on each call listing only Mesh's id, so RoundedBox declares Mesh as its
     * one dependent.
     */
    override fun dependents(): Array<Int> {
      val deps: MutableList<Int> = mutableListOf()
      deps.add(Mesh.id)
      return deps.toTypedArray()
    }


  }

}
