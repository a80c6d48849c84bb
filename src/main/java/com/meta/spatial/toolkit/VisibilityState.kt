/*
 * Defines an entity component holding one enum attribute, the visibility mode, with INHERIT as its
 * default. The companion object gives the runtime the attribute layout (key, slot, storage type,
 * name and enum class), so generic code can read, write and convert the value by id or by name.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.RegisteredAttributeType

@Suppress("ConvertCompanionObjectBlockToProperties")
class VisibilityState(state: VisibilityStateValue = com.meta.spatial.toolkit.VisibilityStateValue.INHERIT) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Reserves one attribute slot; the state delegate below uses index 0.
    initLayout(1)
  }

  /**
   * Reads and writes go through the attribute store at index 0 under stateId, not through a plain
   * backing field.
   */
  var state: VisibilityStateValue by
      EnumAttribute(stateId, this, 0, VisibilityStateValue::class.java, state)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = VisibilityState

  override fun companionUnsafe(): ComponentCompanion = VisibilityState

  companion object : ComponentCompanion {

    override fun attributeNames(): Array<String> = attributeNames_

    override fun attributeCount(): Int = 1

    /**
     * The state key maps to slot 0; any other key returns -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          stateId -> 0
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name other than "state".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    /**
     * The counts add up to 1, matching attributeCount().
     */
    val attributeTypeCounts_: IntArray = intArrayOf(1, 0, 0, 0)

    val attributeKeys_: IntArray = intArrayOf(R.id.visibility_state_state)

    /**
     * The enum is stored as an INT primitive, while enumClassesMap_ lets callers turn that value
     * back into a VisibilityStateValue.
     */
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.INT.ordinal)

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.visibility_state_state to VisibilityStateValue::class.java)

    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("state" to R.id.visibility_state_state)

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.visibility_state_state to Pair(RegisteredAttributeType.INT, "state"),
        )

    override val id: Int = com.meta.spatial.toolkit.R.id.visibility_state_class

    val attributeNames_: Array<String> = arrayOf("state")

    /**
     * Builds a component whose state is INHERIT.
     */
    override val createDefaultInstance: () -> VisibilityState = { VisibilityState() }

    val stateId: Int = com.meta.spatial.toolkit.R.id.visibility_state_state

    val stateData: EnumAttributeData = EnumAttributeData(stateId)
  }
}
