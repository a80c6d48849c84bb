/*
 * Defines a component that stores seven attributes for a panel grab handle: collision widths,
 * resize-corner collision sizes and inset, outset, z offset, color and scale factor. The companion
 * object holds the registration tables, which are the keys, names, primitive types, metadata and
 * the mapping from key to slot. All of these tables list the attributes in the same order, from
 * slot 0 to slot 6. Each instance property is delegated to an attribute wrapper that is bound to
 * its key and slot and seeded from the matching constructor argument. The init block calls
 * initLayout(7) before any of those delegates are built.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData
import com.meta.spatial.core.Vector4
import com.meta.spatial.core.Vector4Attribute
import com.meta.spatial.core.Vector4AttributeData

/**
 * Each constructor argument is used only as the starting value of the delegate of the same name
 * below, so these defaults are also what createDefaultInstance produces.
 */
class IsdkPanelGrabHandle
/**
 * With JvmOverloads, Java callers can leave out any number of trailing arguments, which then take
 * their Kotlin defaults.
 */
@JvmOverloads
constructor(
    grabHandleCollisionWidths: Vector4 = Vector4(0.061f, 0.061f, 0.061f, 0.061f),
    resizeCornerCollisionSizes: Vector4 = Vector4(0.105f, 0.105f, 0.105f, 0.105f),
    resizeCornerCollisionInset: Float = 0.015f,
    outset: Vector4 = Vector4(0.0f, 0.0f, 0.0f, 0.0f),
    zOffset: Float = 0.0f,
    color: Vector4 = Vector4(0.9137f, 0.9137f, 0.9137f, 1.0f),
    scaleFactor: Vector2 = Vector2(1.0f, 1.0f),
) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = R.id.isdk_panel_grab_handle_class

    /**
     * This count must match the length of attributeKeys_, attributeTypes_ and attributeNames_, as
     * well as the argument passed to initLayout in init.
     */
    override fun attributeCount(): Int {
      return 7
    }

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Turns an attribute key into the slot index the delegates use. For example, the z_offset key
     * returns 4, which matches the slot given to FloatAttribute for zOffset. A key this component
     * does not own returns -1.
     */
    override fun keyToIndex(key: Int): Int {
      when (key) {
        R.id.isdk_panel_grab_handle_grab_handle_collision_widths -> {
          return 0
        }
        R.id.isdk_panel_grab_handle_resize_corner_collision_sizes -> {
          return 1
        }
        R.id.isdk_panel_grab_handle_resize_corner_collision_inset -> {
          return 2
        }
        R.id.isdk_panel_grab_handle_outset -> {
          return 3
        }
        R.id.isdk_panel_grab_handle_z_offset -> {
          return 4
        }
        R.id.isdk_panel_grab_handle_color -> {
          return 5
        }
        R.id.isdk_panel_grab_handle_scale_factor -> {
          return 6
        }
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

    /**
     * The match is exact and case-sensitive, so "zOffset" resolves to its key, while "zoffset" or
     * any unknown name gives null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    val grabHandleCollisionWidthsId: Int = R.id.isdk_panel_grab_handle_grab_handle_collision_widths

    val resizeCornerCollisionSizesId: Int = R.id.isdk_panel_grab_handle_resize_corner_collision_sizes

    val resizeCornerCollisionInsetId: Int = R.id.isdk_panel_grab_handle_resize_corner_collision_inset

    val outsetId: Int = R.id.isdk_panel_grab_handle_outset

    val zOffsetId: Int = R.id.isdk_panel_grab_handle_z_offset

    val colorId: Int = R.id.isdk_panel_grab_handle_color

    val scaleFactorId: Int = R.id.isdk_panel_grab_handle_scale_factor

    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 20, 0)

    /**
     * Position i in this array, in attributeTypes_ and in attributeNames_ describes the same
     * attribute, and i is also what keyToIndex returns and the slot the delegate is given. If one
     * array is reordered without the others, names, types and storage slots stop lining up.
     */
    val attributeKeys_: IntArray = intArrayOf(
        R.id.isdk_panel_grab_handle_grab_handle_collision_widths,
        R.id.isdk_panel_grab_handle_resize_corner_collision_sizes,
        R.id.isdk_panel_grab_handle_resize_corner_collision_inset,
        R.id.isdk_panel_grab_handle_outset,
        R.id.isdk_panel_grab_handle_z_offset,
        R.id.isdk_panel_grab_handle_color,
        R.id.isdk_panel_grab_handle_scale_factor,
    )

    /**
     * Each entry must agree with the delegate class used for that slot: VECTOR4 with
     * Vector4Attribute, FLOAT with FloatAttribute and VECTOR2 with Vector2Attribute.
     */
    val attributeTypes_: IntArray = intArrayOf(
        AttributePrimitive.VECTOR4.ordinal,
        AttributePrimitive.VECTOR4.ordinal,
        AttributePrimitive.FLOAT.ordinal,
        AttributePrimitive.VECTOR4.ordinal,
        AttributePrimitive.FLOAT.ordinal,
        AttributePrimitive.VECTOR4.ordinal,
        AttributePrimitive.VECTOR2.ordinal,
    )

    /**
     * No attribute of this component is an enum, so the map is empty.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()

    val keyStringToKeyIntMap_: Map<String, Int> = mapOf<String, Int>(
        "grabHandleCollisionWidths" to R.id.isdk_panel_grab_handle_grab_handle_collision_widths,
        "resizeCornerCollisionSizes" to R.id.isdk_panel_grab_handle_resize_corner_collision_sizes,
        "resizeCornerCollisionInset" to R.id.isdk_panel_grab_handle_resize_corner_collision_inset,
        "outset" to R.id.isdk_panel_grab_handle_outset,
        "zOffset" to R.id.isdk_panel_grab_handle_z_offset,
        "color" to R.id.isdk_panel_grab_handle_color,
        "scaleFactor" to R.id.isdk_panel_grab_handle_scale_factor,
    )

    /**
     * Each entry uses the same name string as keyStringToKeyIntMap_, so a name can be resolved to
     * a key and then to its registered type, and back to the same name.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.isdk_panel_grab_handle_grab_handle_collision_widths to
                Pair<RegisteredAttributeType, String>(
                    RegisteredAttributeType.VECTOR4,
                    "grabHandleCollisionWidths",
                ),
            R.id.isdk_panel_grab_handle_resize_corner_collision_sizes to
                Pair<RegisteredAttributeType, String>(
                    RegisteredAttributeType.VECTOR4,
                    "resizeCornerCollisionSizes",
                ),
            R.id.isdk_panel_grab_handle_resize_corner_collision_inset to
                Pair<RegisteredAttributeType, String>(
                    RegisteredAttributeType.FLOAT,
                    "resizeCornerCollisionInset",
                ),
            R.id.isdk_panel_grab_handle_outset to
                Pair<RegisteredAttributeType, String>(
                    RegisteredAttributeType.VECTOR4,
                    "outset",
                ),
            R.id.isdk_panel_grab_handle_z_offset to
                Pair<RegisteredAttributeType, String>(
                    RegisteredAttributeType.FLOAT,
                    "zOffset",
                ),
            R.id.isdk_panel_grab_handle_color to
                Pair<RegisteredAttributeType, String>(
                    RegisteredAttributeType.VECTOR4,
                    "color",
                ),
            R.id.isdk_panel_grab_handle_scale_factor to
                Pair<RegisteredAttributeType, String>(
                    RegisteredAttributeType.VECTOR2,
                    "scaleFactor",
                ),
        )

    val attributeNames_: Array<String> = arrayOf(
        "grabHandleCollisionWidths",
        "resizeCornerCollisionSizes",
        "resizeCornerCollisionInset",
        "outset",
        "zOffset",
        "color",
        "scaleFactor",
    )

    /**
     * The factory calls the constructor with no arguments, so every attribute starts at its
     * declared default, for example an outset of all zeros and a scale factor of (1, 1).
     */
    override val createDefaultInstance: () -> IsdkPanelGrabHandle =
        { IsdkPanelGrabHandle() }

    /**
     * The descriptors from here to the end of the companion are built from attribute IDs alone.
     * They belong to the companion, so there is one of each, and no component instance is
     * involved.
     */
    val grabHandleCollisionWidthsData: Vector4AttributeData =
        Vector4AttributeData(grabHandleCollisionWidthsId)

    val resizeCornerCollisionSizesData: Vector4AttributeData =
        Vector4AttributeData(resizeCornerCollisionSizesId)

    val resizeCornerCollisionInsetData: FloatAttributeData =
        FloatAttributeData(resizeCornerCollisionInsetId)

    val outsetData: Vector4AttributeData = Vector4AttributeData(outsetId)

    val zOffsetData: FloatAttributeData = FloatAttributeData(zOffsetId)

    val colorData: Vector4AttributeData = Vector4AttributeData(colorId)

    val scaleFactorData: Vector2AttributeData = Vector2AttributeData(scaleFactorId)
  }

  // Whether instances may be cached is set by the shared CB_EnableCaching flag, not by anything in
  // this component.
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Layout for the seven attributes must exist before the delegates below are created.
    initLayout(7)
  }

  // Slot 0 here must be the value keyToIndex returns for grabHandleCollisionWidthsId. The same
  // pairing holds for slots 1 to 6 in the delegates that follow.
  var grabHandleCollisionWidths: Vector4 by
      Vector4Attribute(grabHandleCollisionWidthsId, this, 0, grabHandleCollisionWidths)

  var resizeCornerCollisionSizes: Vector4 by
      Vector4Attribute(resizeCornerCollisionSizesId, this, 1, resizeCornerCollisionSizes)

  var resizeCornerCollisionInset: Float by
      FloatAttribute(resizeCornerCollisionInsetId, this, 2, resizeCornerCollisionInset)

  var outset: Vector4 by Vector4Attribute(outsetId, this, 3, outset)

  var zOffset: Float by FloatAttribute(zOffsetId, this, 4, zOffset)

  var color: Vector4 by Vector4Attribute(colorId, this, 5, color)

  var scaleFactor: Vector2 by Vector2Attribute(scaleFactorId, this, 6, scaleFactor)

  // Returns the companion's id, so every instance reports the same type ID.
  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  // Returns the same companion as companion(), with no difference between the two.
  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }
}
