package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/** Component that describes a sphere mesh (`mesh://sphere`) with the given radius. */
class Sphere(radius: Float = 0.5f) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = R.id.sphere_class

    /**
     * These counts sum to 1, matching the single FLOAT entry in attributeTypes_ and the single
     * key.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 1, 0)
    val attributeKeys_: IntArray = intArrayOf(R.id.sphere_radius)
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.FLOAT.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("radius" to R.id.sphere_radius)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.sphere_radius to Pair(RegisteredAttributeType.FLOAT, "radius"))
    val attributeNames_: Array<String> = arrayOf("radius")

    val URI: Uri = Uri.parse("mesh://sphere")

    override val createDefaultInstance: () -> Sphere = { Sphere() }

    val radiusId: Int = R.id.sphere_radius
    val radiusData = FloatAttributeData(radiusId)

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Maps the radius key to slot 0, the index passed to FloatAttribute below; any other key
     * returns -1.
     */
    override fun keyToIndex(key: Int): Int {
      if (key == R.id.sphere_radius) {
        return 0
      }
      return -1
    }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Translates the name "radius" into its resource key; an unknown name returns null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override fun dependents(): Array<Int> = arrayOf(Mesh.id)

    override fun attributeCount(): Int = 1
  }

  override var cachable: Boolean = CB_EnableCaching

  init {
    // This init block precedes the radius declaration, so the one-slot layout exists before the
    // FloatAttribute delegate stores the constructor's radius.
    initLayout(1)
  }

  /**
   * The constructor argument becomes the initial value in slot 0, so Sphere() starts with radius
   * 0.5.
   */
  var radius: Float by
      FloatAttribute(
          radiusId,
          this,
          0,
          radius,
      )

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion
}
