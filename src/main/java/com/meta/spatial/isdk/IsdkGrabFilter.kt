/*
 * Defines a component that stores four boolean flags, one for each pairing of contact or distance
 * with pinch or palm, in numbered attribute slots 0 to 3. The property delegates read and write
 * those slots. The companion object describes the same four attributes by key id, name, slot index
 * and stored type. Every table must keep the same key order, so adding or reordering a flag means
 * updating the delegates, the layout size and each companion table together.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType

/**
 * Constructor arguments become the initial slot values, so createDefaultInstance yields pinch
 * contact, pinch distance and palm contact on, with palm distance off.
 */
class IsdkGrabFilter(
    handContactPinch: Boolean = true,
    handDistancePinch: Boolean = true,
    handContactPalm: Boolean = true,
    handDistancePalm: Boolean = false
) : ComponentBase() {
  override var cachable = CB_EnableCaching

  init {
    // Kotlin runs this init block before the delegated properties below are initialized, so the
    // four slots exist before each BooleanAttribute is created; the size must equal
    // attributeCount().
    initLayout(4)
  }

  /**
   * Each delegate pairs a key id with a slot index that must equal keyToIndex of that id, here
   * contact pinch at slot 0.
   */
  var handContactPinch: Boolean by BooleanAttribute(handContactPinchId, this, 0, handContactPinch)
  var handDistancePinch: Boolean by
      BooleanAttribute(handDistancePinchId, this, 1, handDistancePinch)
  var handContactPalm: Boolean by BooleanAttribute(handContactPalmId, this, 2, handContactPalm)
  var handDistancePalm: Boolean by BooleanAttribute(handDistancePalmId, this, 3, handDistancePalm)

  override fun typeID(): Int {
    return IsdkGrabFilter.id
  }

  override fun companion(): ComponentCompanion {
    return IsdkGrabFilter
  }

  override fun companionUnsafe(): ComponentCompanion {
    return IsdkGrabFilter
  }

  companion object : ComponentCompanion {
    override val createDefaultInstance = { IsdkGrabFilter() }

    override val id = R.id.isdk_grab_filter_class
    /**
     * Must stay equal to the layout size, the four delegates and the length of every per-attribute
     * array below.
     */
    override fun attributeCount() = 4

    val attrMetaData_ =
        mapOf(
            R.id.isdk_grab_filter_hand_contact_pinch to
                Pair(RegisteredAttributeType.BOOLEAN, "handContactPinch"),
            R.id.isdk_grab_filter_hand_distance_pinch to
                Pair(RegisteredAttributeType.BOOLEAN, "handDistancePinch"),
            R.id.isdk_grab_filter_hand_contact_palm to
                Pair(RegisteredAttributeType.BOOLEAN, "handContactPalm"),
            R.id.isdk_grab_filter_hand_distance_palm to
                Pair(RegisteredAttributeType.BOOLEAN, "handDistancePalm"))
    override fun attributeMetaData() = attrMetaData_

    val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()
    override fun enumClassesMap() = enumClassesMap_

    val attributeNames_ =
        arrayOf("handContactPinch", "handDistancePinch", "handContactPalm", "handDistancePalm")
    override fun attributeNames() = attributeNames_

    /**
     * The counts sum to 4, covering all attributes in the first position.
     */
    val attributeTypeCounts_ = intArrayOf(4, 0, 0, 0)
    override fun attributeTypeCounts() = attributeTypeCounts_

    val attributeKeys_ =
        intArrayOf(
            R.id.isdk_grab_filter_hand_contact_pinch,
            R.id.isdk_grab_filter_hand_distance_pinch,
            R.id.isdk_grab_filter_hand_contact_palm,
            R.id.isdk_grab_filter_hand_distance_palm)
    override fun attributeKeys() = attributeKeys_

    /**
     * Unknown keys give -1 rather than throwing, so callers must check before indexing; for
     * example, the contact palm key maps to 2, the slot handContactPalm uses.
     */
    override fun keyToIndex(key: Int): Int {
      return when (key) {
        R.id.isdk_grab_filter_hand_contact_pinch -> 0
        R.id.isdk_grab_filter_hand_distance_pinch -> 1
        R.id.isdk_grab_filter_hand_contact_palm -> 2
        R.id.isdk_grab_filter_hand_distance_palm -> 3
        else -> -1
      }
    }

    /**
     * The boolean flags are recorded with the INT primitive as their stored type.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal)
    override fun attributeTypes() = attributeTypes_

    val keyStringToKeyIntMap_ =
        mapOf(
            "handContactPinch" to R.id.isdk_grab_filter_hand_contact_pinch,
            "handDistancePinch" to R.id.isdk_grab_filter_hand_distance_pinch,
            "handContactPalm" to R.id.isdk_grab_filter_hand_contact_palm,
            "handDistancePalm" to R.id.isdk_grab_filter_hand_distance_palm)

    /**
     * Lookup is by exact, case-sensitive property name, and any other string returns null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_.get(keyString)
    }

    /**
     * Each attribute has an id constant and a BooleanAttributeData built from that same id.
     */
    val handContactPinchId = R.id.isdk_grab_filter_hand_contact_pinch
    val handContactPinchData = BooleanAttributeData(handContactPinchId)

    val handDistancePinchId = R.id.isdk_grab_filter_hand_distance_pinch
    val handDistancePinchData = BooleanAttributeData(handDistancePinchId)

    val handContactPalmId = R.id.isdk_grab_filter_hand_contact_palm
    val handContactPalmData = BooleanAttributeData(handContactPalmId)

    val handDistancePalmId = R.id.isdk_grab_filter_hand_distance_palm
    val handDistancePalmData = BooleanAttributeData(handDistancePalmId)
  }
}
