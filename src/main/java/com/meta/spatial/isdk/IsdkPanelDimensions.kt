/*
 * A component that stores two Vector2 attributes: panel dimensions, defaulting to 0.75 by 1, and a
 * local offset, defaulting to zero. The init block creates both attributes in slots 0 and 1 of a
 * layout sized by attributeCount, and the public properties delegate reads and writes to them. The
 * companion supplies the registration tables (keys, primitive types, names, string-to-id map and
 * metadata), which all list dimensions first and localOffset second. It also maps each attribute
 * id back to its slot index.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

/** Registered fields include dimensions, and local offset. */
class IsdkPanelDimensions
/**
 * Generates Java constructor overloads so Java callers can omit trailing arguments and get the
 * defaults.
 */
@JvmOverloads
constructor(
    dimensions: Vector2 =
        Vector2(0.75f, 1f),
    localOffset: Vector2 = Vector2(0.0f, 0.0f),
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  // Attributes
  private var dimensionsAttribute: Vector2Attribute
  private var localOffsetAttribute: Vector2Attribute

  // initLayout must run before the attributes are created, because they claim slots 0 and 1 in
  // that layout. The init block must also stay above the delegated properties, since those capture
  // the attribute fields when they are initialised.
  init {
    initLayout(attributeCount())
    dimensionsAttribute = Vector2Attribute(dimensionsId, this, 0, dimensions)
    localOffsetAttribute = Vector2Attribute(localOffsetId, this, 1, localOffset)
  }

  /** Dimensions of the panel to render */
  var dimensions: Vector2 by dimensionsAttribute

  /** Local Offset of the panel from center */
  var localOffset: Vector2 by localOffsetAttribute

  override fun typeID(): Int = classId

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    /**
     * Both typeID and the companion's id return this resource id.
     */
    private val classId = R.id.isdk_panel_dimensions_class

    override val id: Int get() = classId

    override val createDefaultInstance = { IsdkPanelDimensions() }

    // Constants
    val attributeTypeCounts_ = intArrayOf(0, 0, 4, 0)
    /**
     * Position in these arrays is the slot index, so dimensions (0) and localOffset (1) must keep
     * the same order in the keys, types and names arrays.
     */
    val attributeKeys_ =
        intArrayOf(
            R.id.isdk_panel_dimensions_dimensions,
            R.id.isdk_panel_dimensions_local_offset,
        )
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.VECTOR2.ordinal,
            AttributePrimitive.VECTOR2.ordinal,
        )
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    /**
     * Looks up attribute ids by property name; an unknown name yields null through
     * keyStringToKeyIntMap.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            Pair<String, Int>("dimensions", R.id.isdk_panel_dimensions_dimensions),
            Pair<String, Int>("localOffset", R.id.isdk_panel_dimensions_local_offset),
        )
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            Pair<Int, Pair<RegisteredAttributeType, String>>(
                R.id.isdk_panel_dimensions_dimensions,
                Pair<RegisteredAttributeType, String>(
                    RegisteredAttributeType.VECTOR2,
                    "dimensions",
                ),
            ),
            Pair<Int, Pair<RegisteredAttributeType, String>>(
                R.id.isdk_panel_dimensions_local_offset,
                Pair<RegisteredAttributeType, String>(
                    RegisteredAttributeType.VECTOR2,
                    "localOffset",
                ),
            ),
        )
    val attributeNames_: Array<String> = arrayOf("dimensions", "localOffset")
    val dimensionsId = R.id.isdk_panel_dimensions_dimensions
    val localOffsetId = R.id.isdk_panel_dimensions_local_offset
    val dimensionsData = Vector2AttributeData(dimensionsId)
    val localOffsetData = Vector2AttributeData(localOffsetId)

    // Methods
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Must agree with the slots used in init: for example, the local offset id gives 1, and any id
     * outside this component gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.isdk_panel_dimensions_dimensions -> 0
          R.id.isdk_panel_dimensions_local_offset -> 1
          else -> -1
        }

    /**
     * Must equal the number of attributes, because init passes it to initLayout to size the
     * layout.
     */
    override fun attributeCount(): Int = 2

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun attributeNames(): Array<String> = attributeNames_
  }
}
