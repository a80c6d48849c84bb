/*
 * Holds a panel's resize settings and the current drag corner as a component with nine attributes.
 * The init block sizes a slot layout, and each delegated property reads and writes one fixed slot.
 * The companion object describes those same slots to the framework through parallel arrays and
 * maps of resource-id keys, primitive types, enum classes and names. The order 0 to 8 is shared by
 * the delegates, attributeKeys_, attributeTypes_, attributeNames_ and keyToIndex, so all of them
 * must change together.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData
import com.meta.spatial.core.CB_EnableCaching

/**
 * The constructor defaults are also what createDefaultInstance produces: enabled, Simple mode,
 * bounds from 0.3 by 0.3 to 1.5 by 1.5, sensitivity 1.0, and smoothing on at coefficient 15.0.
 */
class IsdkPanelResize
/**
 * Generates Java overloads so Java callers can omit trailing arguments and receive the defaults
 * below.
 */
@JvmOverloads
constructor(
  enabled: Boolean = true,
  resizeMode: ResizeMode = ResizeMode.Simple,
  minDimensions: Vector2 = Vector2(0.3f, 0.3f),
  maxDimensions: Vector2 = Vector2(1.5f, 1.5f),
  preserveAspectRatio: Boolean = true, // maintain aspect ratio during resize
  resizeSensitivity: Float = 1.0f, // adjust resize speed
  smoothingEnabled: Boolean = true, // smooth resize transitions
  smoothingDecayCoefficient: Float = 15.0f, // smoothing speed
  activeResizeCorner: ResizeCornerState = ResizeCornerState.NONE, // which corner is being dragged
) : ComponentBase() {
  // Whether instances may be cached follows the shared CB_EnableCaching flag.
  override var cachable: Boolean = CB_EnableCaching

  // The attribute layout must exist before the attribute delegates are created
  init {
    // Nine slots, one per attribute index 0 through 8; this count must equal attributeCount() and
    // the length of every companion array.
    initLayout(9)
  }

  // Slot 0. The constructor parameter of the same name is only the initial value; later reads and
  // writes go through the attribute storage.
  var enabled: Boolean by BooleanAttribute(enabledId, this, 0, enabled)
  // Slot 1. The enum class is passed so the stored value can be mapped back to a ResizeMode
  // constant, since attributeTypes_ declares this slot INT.
  var resizeMode: ResizeMode by
      EnumAttribute(resizeModeId, this, 1, ResizeMode::class.java, resizeMode)
  // Slots 2 and 3 hold the lower and upper size bounds as VECTOR2 primitives.
  var minDimensions: Vector2 by Vector2Attribute(minDimensionsId, this, 2, minDimensions)
  var maxDimensions: Vector2 by Vector2Attribute(maxDimensionsId, this, 3, maxDimensions)
  var preserveAspectRatio: Boolean by
      BooleanAttribute(preserveAspectRatioId, this, 4, preserveAspectRatio)
  var resizeSensitivity: Float by FloatAttribute(resizeSensitivityId, this, 5, resizeSensitivity)
  var smoothingEnabled: Boolean by BooleanAttribute(smoothingEnabledId, this, 6, smoothingEnabled)
  var smoothingDecayCoefficient: Float by
      FloatAttribute(smoothingDecayCoefficientId, this, 7, smoothingDecayCoefficient)
  // Slot 8 is an enum stored as an INT primitive, like resizeMode, and defaults to
  // ResizeCornerState.NONE.
  var activeResizeCorner: ResizeCornerState by
      EnumAttribute(
          activeResizeCornerId, this, 8, ResizeCornerState::class.java, activeResizeCorner)

  companion object : ComponentCompanion {
    // The component type id, which typeID() also returns for every instance.
    override val id: Int = R.id.isdk_panel_resize_class
    // Counts per primitive group; the leading 5 matches the five INT-typed entries in
    // attributeTypes_.
    val attributeTypeCounts_ = intArrayOf(5, 0, 6, 0)
    // Keys in slot order: the key at position i is the one keyToIndex maps to i.
    val attributeKeys_ =
        intArrayOf(
            R.id.isdk_panel_resize_enabled,
            R.id.isdk_panel_resize_resize_mode,
            R.id.isdk_panel_resize_min_dimensions,
            R.id.isdk_panel_resize_max_dimensions,
            R.id.isdk_panel_resize_preserve_aspect_ratio,
            R.id.isdk_panel_resize_resize_sensitivity,
            R.id.isdk_panel_resize_smoothing_enabled,
            R.id.isdk_panel_resize_smoothing_decay_coefficient,
            R.id.isdk_panel_resize_active_resize_corner,
        )
    // Booleans and enums are both stored as INT primitives here, while attrMetaData_ registers the
    // booleans as BOOLEAN.
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.VECTOR2.ordinal,
            AttributePrimitive.VECTOR2.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
        )
    // Only the two enum attributes are listed, so their stored INT values can be mapped back to
    // ResizeMode or ResizeCornerState.
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(
            R.id.isdk_panel_resize_resize_mode to ResizeMode::class.java,
            R.id.isdk_panel_resize_active_resize_corner to ResizeCornerState::class.java,
        )
    // Looks up a key by its exact property name; for example, "resizeMode" gives the resize_mode
    // key. These names must match attributeNames_.
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "enabled" to R.id.isdk_panel_resize_enabled,
            "resizeMode" to R.id.isdk_panel_resize_resize_mode,
            "minDimensions" to R.id.isdk_panel_resize_min_dimensions,
            "maxDimensions" to R.id.isdk_panel_resize_max_dimensions,
            "preserveAspectRatio" to R.id.isdk_panel_resize_preserve_aspect_ratio,
            "resizeSensitivity" to R.id.isdk_panel_resize_resize_sensitivity,
            "smoothingEnabled" to R.id.isdk_panel_resize_smoothing_enabled,
            "smoothingDecayCoefficient" to R.id.isdk_panel_resize_smoothing_decay_coefficient,
            "activeResizeCorner" to R.id.isdk_panel_resize_active_resize_corner,
        )
    // Keyed by resource id, not by slot, so entry order does not matter. Each name and registered
    // type must still agree with the other tables.
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.isdk_panel_resize_enabled to
                Pair(RegisteredAttributeType.BOOLEAN, "enabled"),
            R.id.isdk_panel_resize_resize_mode to
                Pair(RegisteredAttributeType.INT, "resizeMode"),
            R.id.isdk_panel_resize_min_dimensions to
                Pair(RegisteredAttributeType.VECTOR2, "minDimensions"),
            R.id.isdk_panel_resize_max_dimensions to
                Pair(RegisteredAttributeType.VECTOR2, "maxDimensions"),
            R.id.isdk_panel_resize_preserve_aspect_ratio to
                Pair(RegisteredAttributeType.BOOLEAN, "preserveAspectRatio"),
            R.id.isdk_panel_resize_resize_sensitivity to
                Pair(RegisteredAttributeType.FLOAT, "resizeSensitivity"),
            R.id.isdk_panel_resize_smoothing_enabled to
                Pair(RegisteredAttributeType.BOOLEAN, "smoothingEnabled"),
            R.id.isdk_panel_resize_smoothing_decay_coefficient to
                Pair(RegisteredAttributeType.FLOAT, "smoothingDecayCoefficient"),
            R.id.isdk_panel_resize_active_resize_corner to
                Pair(RegisteredAttributeType.INT, "activeResizeCorner"),
        )
    // Names in slot order: attributeNames_[5] is "resizeSensitivity", matching what keyToIndex
    // returns for the resize_sensitivity key.
    val attributeNames_ =
        arrayOf(
            "enabled",
            "resizeMode",
            "minDimensions",
            "maxDimensions",
            "preserveAspectRatio",
            "resizeSensitivity",
            "smoothingEnabled",
            "smoothingDecayCoefficient",
            "activeResizeCorner",
        )
    // Builds an instance with every constructor default.
    override val createDefaultInstance: () -> IsdkPanelResize = {
      IsdkPanelResize() // Create default instance
    }
    // AttributeKey Integer versions for use with companion objects
    val enabledId = R.id.isdk_panel_resize_enabled
    val resizeModeId = R.id.isdk_panel_resize_resize_mode
    val minDimensionsId = R.id.isdk_panel_resize_min_dimensions
    val maxDimensionsId = R.id.isdk_panel_resize_max_dimensions
    val preserveAspectRatioId = R.id.isdk_panel_resize_preserve_aspect_ratio
    val resizeSensitivityId = R.id.isdk_panel_resize_resize_sensitivity
    val smoothingEnabledId = R.id.isdk_panel_resize_smoothing_enabled
    val smoothingDecayCoefficientId = R.id.isdk_panel_resize_smoothing_decay_coefficient
    val activeResizeCornerId = R.id.isdk_panel_resize_active_resize_corner
    // Attribute data descriptors for component access
    val enabledData = BooleanAttributeData(R.id.isdk_panel_resize_enabled)
    // The two enum slots use EnumAttributeData, the booleans BooleanAttributeData, and the rest
    // match their stored primitive.
    val resizeModeData = EnumAttributeData(R.id.isdk_panel_resize_resize_mode)
    val minDimensionsData = Vector2AttributeData(R.id.isdk_panel_resize_min_dimensions)
    val maxDimensionsData = Vector2AttributeData(R.id.isdk_panel_resize_max_dimensions)
    val preserveAspectRatioData = BooleanAttributeData(R.id.isdk_panel_resize_preserve_aspect_ratio)
    val resizeSensitivityData = FloatAttributeData(R.id.isdk_panel_resize_resize_sensitivity)
    val smoothingEnabledData = BooleanAttributeData(R.id.isdk_panel_resize_smoothing_enabled)
    val smoothingDecayCoefficientData = FloatAttributeData(R.id.isdk_panel_resize_smoothing_decay_coefficient)
    val activeResizeCornerData = EnumAttributeData(R.id.isdk_panel_resize_active_resize_corner)

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    // Maps a key to its slot through a fixed when. Any unlisted key, such as one belonging to
    // another component, falls through to -1.
    override fun keyToIndex(key: Int): Int {
      when (key) {
        R.id.isdk_panel_resize_enabled -> return 0
        R.id.isdk_panel_resize_resize_mode -> return 1
        R.id.isdk_panel_resize_min_dimensions -> return 2
        R.id.isdk_panel_resize_max_dimensions -> return 3
        R.id.isdk_panel_resize_preserve_aspect_ratio -> return 4
        R.id.isdk_panel_resize_resize_sensitivity -> return 5
        R.id.isdk_panel_resize_smoothing_enabled -> return 6
        R.id.isdk_panel_resize_smoothing_decay_coefficient -> return 7
        R.id.isdk_panel_resize_active_resize_corner -> return 8
      }
      return -1
    }

    override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    // Returns null for any name missing from keyStringToKeyIntMap_, including one with different
    // casing.
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    // Fixed at 9, which must stay equal to initLayout(9) and to the length of every array.
    override fun attributeCount(): Int {
      return 9
    }
  }

  // Reads the companion's id, so every instance reports the same type id.
  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  // Returns the same Companion object as companion().
  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }
}
