/*
 * Defines an entity component that holds one MeshCollision enum attribute, which defaults to
 * LineTest. The instance stores the value through an EnumAttribute delegate at layout index 0. The
 * companion describes that single attribute to the component framework through parallel tables
 * keyed by R.id.mesh_hittable, answering lookups by key, index, name, type and enum class.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class Hittable(hittable: MeshCollision = MeshCollision.LineTest) : ComponentBase() {
  override var cachable = CB_EnableCaching

  init {
    // Runs before the hittable delegate below is created, because Kotlin runs initializers in
    // declaration order; the slot count 1 matches attributeCount() and the delegate's index 0.
    initLayout(1)
  }

  var hittable: MeshCollision by
      EnumAttribute(hittableId, this, 0, MeshCollision::class.java, hittable)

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
    override val id: Int = R.id.hittable_class

    val hittableId = R.id.mesh_hittable
    val hittableData = EnumAttributeData(hittableId)

    override val createDefaultInstance: () -> Hittable = { ->
      Hittable()
    }

    override fun attributeCount(): Int {
      return 1
    }

    val attributeNames_ = arrayOf("hittable")

    override fun attributeNames(): Array<String> {
      return Companion.attributeNames_
    }

    /**
     * The only known key maps to index 0, so keyToIndex(hittableId) is 0; every other key yields
     * -1.
     */
    override fun keyToIndex(key: Int): Int {
      if (key == hittableId) {
        return 0
      }
      return -1
    }

    override fun attributeTypeCounts(): IntArray {
      return Companion.attributeTypeCounts_
    }

    /**
     * One counted attribute in the first position, matching the single INT entry in
     * attributeTypes_, since the enum value is listed as an INT primitive.
     */
    val attributeTypeCounts_ = intArrayOf(1, 0, 0, 0)

    override fun attributeKeys(): IntArray {
      return Companion.attributeKeys_
    }

    val attributeKeys_ = intArrayOf(R.id.mesh_hittable)

    override fun attributeTypes(): IntArray {
      return Companion.attributeTypes_
    }

    val attributeTypes_ = intArrayOf(*listOf(AttributePrimitive.INT).map { it.ordinal }.toIntArray())

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return Companion.attrMetaData_
    }

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.mesh_hittable to Pair(RegisteredAttributeType.INT, "hittable"))

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return Companion.enumClassesMap_
    }

    /**
     * Lets the enum attribute be resolved to MeshCollision from its key alone.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.mesh_hittable to MeshCollision::class.java)

    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return Companion.keyStringToKeyIntMap_[keyString]
    }

    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("hittable" to R.id.mesh_hittable)
  }
}
