/*
 * A component that holds one float, a sphere collider's radius with a default of 0.05. Its
 * companion object supplies the id, slot, type and name metadata the runtime uses to look up and
 * store that attribute.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class IsdkSphereCollider(radius: Float = 0.05f) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Reserves storage for one attribute, matching attributeCount and the single entry in each
    // companion array.
    initLayout(1)
  }

  /**
   * The radius is kept in slot 0 under radiusId, and the constructor argument becomes its initial
   * value.
   */
  var radius: Float by FloatAttribute(radiusId, this, 0, radius)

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
    override val id: Int = R.id.isdk_sphere_collider_class
    override val createDefaultInstance: () -> IsdkSphereCollider = { IsdkSphereCollider() }
    override fun attributeNames(): Array<String> = attributeNames_

    val radiusId = R.id.isdk_sphere_collider_radius
    val radiusData = FloatAttributeData(radiusId)
    /**
     * Maps an attribute id to its slot; any other key gives -1.
     */
    override fun keyToIndex(key: Int): Int =
      when (key) {
        radiusId -> 0
        else -> -1
      }

    /**
     * The single 1 counts the one float attribute, and every other type count is zero.
     */
    val attributeTypeCounts_ = intArrayOf(0, 0, 1, 0)
    override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    override fun attributeCount(): Int {
      return 1
    }

    val attributeKeys_ = intArrayOf(radiusId)
    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    /**
     * The key, type and name arrays are parallel and indexed by slot. Adding an attribute means
     * extending each of them in step, along with the type counts, attributeCount, keyToIndex and
     * both maps.
     */
    val attributeTypes_ = intArrayOf(AttributePrimitive.FLOAT.ordinal)
    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    val attributeNames_ = arrayOf("radius")
    val attrMetaData_ =
        mapOf<Int, Pair<RegisteredAttributeType, String>>(
            radiusId to Pair(RegisteredAttributeType.FLOAT, "radius")
        )
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    val enumClassesMap_ = emptyMap<Int, Class<out Enum<*>>>()
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    val keyStringToKeyIntMap_ =
        mapOf<String, Int>(
            "radius" to radiusId,
        )
    /**
     * An unknown name gives null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }
  }
}
