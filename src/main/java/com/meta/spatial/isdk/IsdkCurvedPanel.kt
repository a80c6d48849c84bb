/*
 * Declares an entity component with one float attribute, the horizontal field of view in degrees,
 * which defaults to 90. The companion gives the component system this type's layout: type counts,
 * attribute keys, primitive types, name lookups and a factory for default instances. Each instance
 * sets up one attribute slot in its init block. The delegated fieldOfView property is then bound
 * to slot 0, so reads and writes go through that attribute.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.CB_EnableCaching

/**
 * An entity using the `IsdkCurvedPanel` component indicates that any child element should be
 * rendered on a concave panel instead. This creates a UI curved around the user.
 *
 * @property[fieldOfView] The horizontal field of view of the concave panel (in degrees).
 */
class IsdkCurvedPanel(fieldOfView: Float = 90.0f) : ComponentBase() {

  companion object : ComponentCompanion {
    override val id: Int = R.id.isdk_curved_panel_class

    /**
     * One attribute is counted, in the third of four positions; keep this in step with
     * attributeTypes_ and attributeCount() when attributes change.
     */
    val attributeTypeCounts_ = intArrayOf(0, 0, 1, 0)
    val attributeKeys_ = intArrayOf(R.id.isdk_curved_panel_field_of_view)
    val attributeTypes_ = intArrayOf(AttributePrimitive.FLOAT.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("fieldOfView" to R.id.isdk_curved_panel_field_of_view)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.isdk_curved_panel_field_of_view to
                Pair(RegisteredAttributeType.FLOAT, "fieldOfView"))
    val attributeNames_ = arrayOf("fieldOfView")

    override val createDefaultInstance = { IsdkCurvedPanel() }

    override fun attributeCount(): Int = 1

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * The field-of-view key maps to index 0, the same slot given to FloatAttribute below; any
     * other key returns -1.
     */
    override fun keyToIndex(key: Int): Int {
      if (key == R.id.isdk_curved_panel_field_of_view) {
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

    val fieldOfViewId = R.id.isdk_curved_panel_field_of_view
    val fieldOfViewData = FloatAttributeData(fieldOfViewId)
  }

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = IsdkCurvedPanel
  override fun companionUnsafe(): ComponentCompanion = IsdkCurvedPanel

  override var cachable: Boolean = CB_EnableCaching

  /**
   * Kotlin runs init blocks and property initializers in textual order, so this one-slot layout
   * exists before fieldOfViewAttribute is created at index 0.
   */
  init {
    initLayout(1)
  }

  /**
   * The constructor argument is the starting value, and index 0 must agree with keyToIndex.
   */
  private val fieldOfViewAttribute = FloatAttribute(fieldOfViewId, this, 0, fieldOfView)
  var fieldOfView by fieldOfViewAttribute
}
