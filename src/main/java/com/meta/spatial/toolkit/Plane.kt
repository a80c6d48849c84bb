/*
 * Defines a component that holds two float attributes, width and depth, which both default to 1,
 * and lists Mesh among its dependents. The companion describes the schema through parallel tables
 * of keys, primitive types, names and metadata. Width takes slot 0 and depth takes slot 1 in every
 * table, in keyToIndex and in the FloatAttribute delegates, so adding or reordering an attribute
 * means editing all of them and attributeCount together.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class Plane @JvmOverloads constructor(width: Float = 1.0f, depth: Float = 1.0f) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = R.id.plane_class

    override val createDefaultInstance: () -> Plane = { Plane() }
    override fun dependents(): Array<Int> = arrayOf(
        Mesh.id,)
    /**
     * The only nonzero entry, 2, equals attributeCount and the number of FLOAT attributes listed
     * below.
     */
    val attributeTypeCounts_ = intArrayOf(0,0,2,0)
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_
    val attributeKeys_ = intArrayOf(
      R.id.plane_width, R.id.plane_depth)
    override fun attributeKeys(): IntArray = attributeKeys_
    val attributeTypes_ = intArrayOf(
      AttributePrimitive.FLOAT.ordinal, AttributePrimitive.FLOAT.ordinal)
    override fun attributeTypes(): IntArray = attributeTypes_
    /**
     * Any key that belongs to no Plane attribute maps to -1, for example a key of another
     * component.
     */
    override fun keyToIndex(key: Int): Int = when (key) {
      R.id.plane_width -> 0
      R.id.plane_depth -> 1
      else -> -1
    }

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("width" to R.id.plane_width,
"depth" to R.id.plane_depth)
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_.get(keyString)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
      R.id.plane_width to Pair(RegisteredAttributeType.FLOAT, "width"),
      R.id.plane_depth to Pair(RegisteredAttributeType.FLOAT, "depth"))
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_
    val attributeNames_ = arrayOf("width", "depth")
    override fun attributeNames(): Array<String> = attributeNames_
    /**
     * The constant is declared here but nothing in this class reads it.
     */
    val URI: Uri = Uri.parse("mesh://plane")

    override fun attributeCount(): Int = 2


    // width
    val widthId = R.id.plane_width
    val widthData = FloatAttributeData(widthId)


    // depth
    val depthId = R.id.plane_depth
    val depthData = FloatAttributeData(depthId)
  }
  override var cachable: Boolean = CB_EnableCaching
  init {
    // This init block comes before the property declarations, so the layout is sized for two slots
    // before the delegates bind indices 0 and 1.
    initLayout(2)
  }

  // width
  var width: Float by FloatAttribute(widthId, this, 0, width)

  // depth
  var depth: Float by FloatAttribute(depthId, this, 1, depth)

  override fun typeID(): Int = Plane.id

  override fun companion(): ComponentCompanion = Plane

  override fun companionUnsafe(): ComponentCompanion = Plane
}
