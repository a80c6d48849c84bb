/*
 * Defines an entity component that holds two integer bit masks, microgestureState and
 * changedMicrogestures, plus a companion that describes their keys, names and primitive types to
 * the component framework. MicrogesturesSystem reads changedMicrogestures to pick which gesture
 * bits to report, and reads microgestureState to decide whether each of those bits counts as
 * pressed. The companion's arrays and maps must list the attributes in the same order as the slot
 * index given to each IntAttribute delegate.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/**
 * Both masks default to 0, which is also what createDefaultInstance produces; JvmOverloads gives
 * Java callers constructors taking zero, one or two arguments.
 */
class Microgestures
@JvmOverloads
constructor(
    microgestureState: Int = 0,
    changedMicrogestures: Int = 0,
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  companion object Companion : ComponentCompanion {
    override fun attributeNames(): Array<String> =
        attributeNames_

    /**
     * Slots 0 and 1 match the positions in attributeKeys_ and attributeNames_ and the index passed
     * to each IntAttribute; any other key yields -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.microgestures_microgesture_state -> 0
          R.id.microgestures_changed_microgestures -> 1
          else -> -1
        }

    override fun attributeCount(): Int = 2

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override val createDefaultInstance: () -> Microgestures = { Microgestures() }

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> =
        enumClassesMap_

    override val id: Int get() = microgesturesTypeId

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    private val microgesturesTypeId = R.id.microgestures_class

    val microgestureStateId = R.id.microgestures_microgesture_state
    val microgestureStateData = IntAttributeData(microgestureStateId)

    val changedMicrogesturesId = R.id.microgestures_changed_microgestures
    val changedMicrogesturesData = IntAttributeData(changedMicrogesturesId)

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.microgestures_microgesture_state to Pair(RegisteredAttributeType.INT, "microgestureState"),
            R.id.microgestures_changed_microgestures to Pair(RegisteredAttributeType.INT, "changedMicrogestures"),
        )

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("microgestureState" to R.id.microgestures_microgesture_state, "changedMicrogestures" to R.id.microgestures_changed_microgestures)

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val attributeNames_: Array<String> = arrayOf("microgestureState", "changedMicrogestures")

    val attributeTypes_ = intArrayOf(AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal)

    val attributeKeys_ = intArrayOf(R.id.microgestures_microgesture_state, R.id.microgestures_changed_microgestures)

    /**
     * Both attributes are INT, so the whole count of 2 falls in the first slot and the remaining
     * slots stay 0.
     */
    val attributeTypeCounts_ = intArrayOf(2, 0, 0, 0)
  }

  init {
    // Kotlin runs initializers in declaration order, so this layout of 2 slots, matching
    // attributeCount, exists before the delegates below are created.
    this.initLayout(2)
  }

  var microgestureState by IntAttribute(microgestureStateId, this, 0, microgestureState)

  var changedMicrogestures by IntAttribute(changedMicrogesturesId, this, 1, changedMicrogestures)

  override fun typeID(): Int = microgesturesTypeId

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion
}
