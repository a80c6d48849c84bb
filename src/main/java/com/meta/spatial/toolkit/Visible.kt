/*
 * Defines an entity component with a single boolean attribute, isVisible, defaulting to true. Its
 * companion object describes the layout to the runtime: one key mapped to slot 0, stored as an INT
 * primitive, named "isVisible" and tagged BOOLEAN in the metadata.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType

@Suppress("ConvertCompanionObjectBlockToProperties")
class Visible(isVisible: Boolean = true) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // One slot, used by the isVisible delegate at index 0.
    initLayout(1)
  }

  /**
   * Values go through the attribute store under isVisibleId instead of a backing field.
   */
  var isVisible: Boolean by BooleanAttribute(isVisibleId, this, 0, isVisible)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Visible

  override fun companionUnsafe(): ComponentCompanion = Visible

  companion object : ComponentCompanion {

    override fun attributeNames(): Array<String> = attributeNames_

    override fun attributeCount(): Int = 1

    /**
     * Any key other than isVisibleId gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          isVisibleId -> 0
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name but "isVisible".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    val attributeTypeCounts_: IntArray = intArrayOf(1, 0, 0, 0)

    val attributeKeys_: IntArray = intArrayOf(R.id.visible_is_visible)

    /**
     * Storage type is INT even though attrMetaData_ registers the attribute as BOOLEAN.
     */
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.INT.ordinal)

    /**
     * Empty because the component has no enum attributes.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()

    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("isVisible" to R.id.visible_is_visible)

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.visible_is_visible to Pair(RegisteredAttributeType.BOOLEAN, "isVisible"),
        )

    override val id: Int = com.meta.spatial.toolkit.R.id.visible_class

    val attributeNames_: Array<String> = arrayOf("isVisible")

    /**
     * Yields a visible component.
     */
    override val createDefaultInstance: () -> Visible = { Visible() }

    val isVisibleId: Int = com.meta.spatial.toolkit.R.id.visible_is_visible

    val isVisibleData: BooleanAttributeData = BooleanAttributeData(isVisibleId)
  }
}
