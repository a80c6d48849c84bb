/*
 * Stores per-entity material overrides as a component with three attributes: a map of colors, a
 * map of materials and an integer size. Each attribute is backed by a delegate bound to a fixed
 * slot in the layout. The companion's id, slot, type and name tables must list the attributes in
 * that same slot order. The companion exposes this metadata so the component system can find an
 * attribute by id or by name, and it can create an empty default instance.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.ExperimentalMapAttribute
import com.meta.spatial.core.ExperimentalMapAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.MapDelegate
import com.meta.spatial.core.RegisteredAttributeType

@Suppress(
    "MemberVisibilityCanBePrivate",
    "MemberVisibilityCanBePrivate",
    "MemberVisibilityCanBePrivate",
    "MemberVisibilityCanBePrivate")
class MeshMaterialOverrides(size: Int = 0) : ComponentBase() {

  override var cachable = CB_EnableCaching

  // The layout has to exist before the attributes are registered against it.
  init {
    initLayout(3)
  }

  /**
   * Slot 0 holds the color for each override index, read as an ARGB int when the overrides are
   * applied.
   */
  private val colorsDelegate = ExperimentalMapAttribute<Int, Int>(colorsId, this, 0)

  var colors: MapDelegate<Int, Int> by colorsDelegate

  /**
   * Slot 1 maps an override index to the index of the material to look up on the mesh.
   */
  private val materialsDelegate = ExperimentalMapAttribute<Int, Int>(materialsId, this, 1)

  var materials: MapDelegate<Int, Int> by materialsDelegate

  /**
   * Slot 2 holds the number of override indices to apply, counting from 0, and starts at the
   * constructor argument.
   */
  private val sizeDelegate = IntAttribute(sizeId, this, 2, size)
  var size: Int by sizeDelegate

  companion object : ComponentCompanion {
    override val id: Int
      get() = id_2

    override fun attributeNames() = attributeNames_
    override val createDefaultInstance: () -> MeshMaterialOverrides = { MeshMaterialOverrides() }

    val colorsId: Int = R.id.mesh_material_overrides_colors
    val materialsId: Int = R.id.mesh_material_overrides_materials
    val sizeId: Int = R.id.mesh_material_overrides_size
    private val id_2: Int = R.id.mesh_material_overrides_class

    val colorsData = ExperimentalMapAttributeData<Int, Int>(colorsId)
    val materialsData = ExperimentalMapAttributeData<Int, Int>(materialsId)
    val sizeData = IntAttributeData(sizeId)

    /**
     * Turns an attribute id into its layout slot, matching the slot numbers passed to the
     * delegates; any other id gives -1.
     */
    override fun keyToIndex(key: Int): Int {
      if (key == colorsId) {
        return 0
      }
      if (key == materialsId) {
        return 1
      }
      if (key == sizeId) {
        return 2
      }
      return -1
    }

    override fun attributeCount() = 3
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_
    override fun attributeKeys(): IntArray = attributeKeys_
    override fun attributeTypes(): IntArray = attributeTypes_
    override fun attributeMetaData() = attrMetaData_
    override fun enumClassesMap() = enumClassesMap_

    /**
     * Gives null for any name other than the three attribute names.
     */
    override fun keyStringToKeyIntMap(keyString: String) = keyStringToKeyIntMap_[keyString]

    val attributeTypeCounts_ = intArrayOf(1, 0, 0, 2)
    val attributeKeys_ = intArrayOf(colorsId, materialsId, sizeId)
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.MAP.ordinal,
            AttributePrimitive.MAP.ordinal,
            AttributePrimitive.INT.ordinal,
        )
    /**
     * Empty because none of the attributes is an enum.
     */
    val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()

    val attributeNames_: Array<String> = arrayOf("colors", "materials", "size")

    val keyStringToKeyIntMap_ =
        mapOf(
            "colors" to colorsId,
            "materials" to materialsId,
            "size" to sizeId,
        )

    val attrMetaData_ =
        mapOf(
            colorsId to Pair(RegisteredAttributeType.MAP, "colors"),
            materialsId to Pair(RegisteredAttributeType.MAP, "materials"),
            sizeId to Pair(RegisteredAttributeType.INT, "size"),
        )
  }

  override fun typeID(): Int = id_2

  /**
   * Both companion accessors return the same Companion object.
   */
  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion
}
