/*
 * Declares a component holding two 2D vectors, min and max, which default to (0,0) and (1,1),
 * along with the companion metadata that the component framework reads to lay out, look up and
 * type these attributes. Each property delegates to a Vector2Attribute bound to a resource key and
 * a slot index. The companion's key, name, type and index tables all agree with those slots. The
 * companion also lists Mesh as a dependent and exposes a mesh URI.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

class Quad
@JvmOverloads
constructor(min: Vector2 = Vector2(0.0f, 0.0f), max: Vector2 = Vector2(1.0f, 1.0f)) :
    ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Reserves two attribute slots, matching attributeCount() and the slot indices 0 and 1 used by
    // min and max below.
    initLayout(2)
  }

  companion object : ComponentCompanion {
    override val createDefaultInstance: () -> Quad = { Quad() }
    val minId = R.id.quad_min
    val maxId = R.id.quad_max
    val minData = Vector2AttributeData(minId)
    val maxData = Vector2AttributeData(maxId)

    override val id: Int = R.id.quad_class

    override fun attributeCount(): Int = 2

    val attributeNames_: Array<String> = arrayOf<String>("min", "max")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Maps a resource key to its slot: quad_min gives 0 and quad_max gives 1, while any other key
     * gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.quad_min -> 0
          R.id.quad_max -> 1
          else -> -1
        }

    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 4, 0)
    /**
     * These tables keep the same order as the slot indices, so entry 0 is always min and entry 1
     * is always max.
     */
    val attributeKeys_: IntArray = intArrayOf(R.id.quad_min, R.id.quad_max)
    val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.VECTOR2.ordinal, AttributePrimitive.VECTOR2.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("min" to R.id.quad_min, "max" to R.id.quad_max)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.quad_min to Pair(RegisteredAttributeType.VECTOR2, "min"),
            R.id.quad_max to Pair(RegisteredAttributeType.VECTOR2, "max"),
        )
    val URI: Uri = Uri.parse("mesh://quad")

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name other than "min" or "max".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override fun dependents(): Array<Int> {
      return arrayOf(
          Mesh.id,
      )
    }
  }

  override fun companion(): ComponentCompanion = Companion

  // Slot 0 under minId starts from the constructor's min argument, so Quad() begins at (0,0) and
  // Quad(max = v) keeps that min.
  var min by Vector2Attribute(minId, this, 0, min)

  var max by Vector2Attribute(maxId, this, 1, max)

  override fun typeID(): Int {
    return Companion.id
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }
}
