/*
 * Defines a box component with two Vector3 attributes, min and max, stored in a two-slot attribute
 * layout and read and written through delegates at slots 0 and 1. The companion object holds the
 * component's static schema: its type id, attribute keys, primitive types, names and metadata,
 * plus the mapping from keys and key strings to slots. The slot order must match across the
 * delegates, keyToIndex, attributeKeys_, attributeTypes_ and attributeNames_.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData
import com.meta.spatial.core.CB_EnableCaching

class Box
@JvmOverloads
constructor(
    min: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
    max: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
) : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

  // The attribute layout must exist before the attribute delegates are created.
  init {
    // The 2 here must equal attributeCount() and the number of attribute delegates declared below.
    initLayout(2)
  }

  // Slot 0 for min and slot 1 for max must agree with keyToIndex, and the constructor argument is
  // only the initial value.
  var min: Vector3 by Vector3Attribute(minId, this, 0, min)

  var max: Vector3 by Vector3Attribute(maxId, this, 1, max)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.box_class

    val attributeTypeCounts_ = intArrayOf(0, 0, 6, 0)

    val attributeKeys_ = intArrayOf(R.id.box_min, R.id.box_max)

    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
        )

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "min" to R.id.box_min,
            "max" to R.id.box_max,
        )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.box_min to Pair(RegisteredAttributeType.VECTOR3, "min"),
            R.id.box_max to Pair(RegisteredAttributeType.VECTOR3, "max"),
        )

    val attributeNames_ = arrayOf("min", "max")

    val URI: Uri = Uri.parse("mesh://box")

    /**
     * Builds a box with both corners at the origin, using the constructor defaults.
     */
    override val createDefaultInstance: () -> Box = { Box() }

    val minId: Int = R.id.box_min

    val maxId: Int = R.id.box_max

    val minData = Vector3AttributeData(minId)

    val maxData = Vector3AttributeData(maxId)

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Returns the delegate slot for an attribute key, and any key that does not belong to this
     * component yields -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.box_min -> 0
          R.id.box_max -> 1
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * The lookup needs an exact match on the attribute name, so any other string, such as "Min",
     * returns null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override fun dependents(): Array<Int> = arrayOf(Mesh.id)

    override fun attributeCount(): Int = 2
  }
}
