/*
 * Defines an ECS component that holds one float attribute, radius, which defaults to 950. The
 * companion object supplies the metadata tables the component framework reads: keys, types, names
 * and the string-to-key map. Every table describes the same single attribute under
 * R.id.dome_radius. Each instance stores radius in slot 0 through a FloatAttribute delegate.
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

/** A component indicating that the entity should be rendered as a dome. */
class Dome(radius: Float = 950f) : ComponentBase() {
  public companion object : ComponentCompanion {
    override val id: Int = R.id.dome_class

    /**
     * These tables, attributeCount and keyToIndex all agree on exactly one float attribute, so
     * adding an attribute means updating every one of them.
     */
    val attributeTypeCounts_ = intArrayOf(0, 0, 1, 0)
    val attributeKeys_ = intArrayOf(R.id.dome_radius)
    val attributeTypes_ = intArrayOf(AttributePrimitive.FLOAT.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("radius" to R.id.dome_radius)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.dome_radius to Pair(RegisteredAttributeType.FLOAT, "radius"))
    val attributeNames_ = arrayOf("radius")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Maps the radius key to 0, the same slot index passed to the FloatAttribute delegate. Any
     * other key returns -1.
     */
    override fun keyToIndex(key: Int): Int {
      if (key == R.id.dome_radius) {
        return 0
      }
      return -1
    }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val URI: Uri = Uri.parse("mesh://dome")

    override val createDefaultInstance: () -> Dome = { Dome() }

    override fun dependents(): Array<Int> = arrayOf(Mesh.id)

    val radiusId = R.id.dome_radius
    val radiusData = FloatAttributeData(radiusId)

    override fun attributeCount(): Int = 1
  }

  override var cachable = CB_EnableCaching

  init {
    // The layout size 1 matches attributeCount(). Initializers run in declaration order, so this
    // block runs before the radius delegate below.
    initLayout(1)
  }

  var radius: Float by FloatAttribute(radiusId, this, 0, radius)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Dome

  override fun companionUnsafe(): ComponentCompanion = Dome
}
