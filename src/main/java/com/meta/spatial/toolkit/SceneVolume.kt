/*
 * Defines an entity component holding four attributes (name and type strings, offset and extents
 * vectors), each stored in a numbered slot. The companion object supplies the registry metadata:
 * parallel arrays of names, keys and primitive types, a name-to-key map, per-key type metadata and
 * a key-to-slot lookup. Each property is delegated to an attribute object that receives its key,
 * this component, its slot index and the constructor argument as its initial value. Slot indices 0
 * to 3 must therefore agree across the arrays, keyToIndex, initLayout and the delegates.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

public class SceneVolume public constructor(
    name: String = "",
    type: String = "",
    offset: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
    extents: Vector3 = Vector3(0.0f, 0.0f, 0.0f)
) : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

  init {
    // Four slots, matching attributeCount() and the indices 0 to 3 handed to the property
    // delegates below.
    initLayout(4)
  }

  public companion object : ComponentCompanion {
    override val id: Int = R.id.scene_volume_class

    /**
     * Entries at the same position in attributeNames_, attributeKeys_ and attributeTypes_ describe
     * the same attribute, in slot order; for example, position 2 is "offset",
     * R.id.scene_volume_offset and VECTOR3.
     */
    public val attributeNames_: Array<String> =
        arrayOf("name", "type", "offset", "extents")

    public val attributeTypeCounts_: IntArray =
        intArrayOf(0, 0, 6, 2)

    public val attributeKeys_: IntArray =
        intArrayOf(
            R.id.scene_volume_name,
            R.id.scene_volume_type,
            R.id.scene_volume_offset,
            R.id.scene_volume_extents,
        )

    public val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
        )

      public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

      public val keyStringToKeyIntMap_: Map<String, Int> = mapOf(
        "name" to R.id.scene_volume_name,
        "type" to R.id.scene_volume_type,
        "offset" to R.id.scene_volume_offset,
        "extents" to R.id.scene_volume_extents,
    )

    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
    R.id.scene_volume_name to Pair(RegisteredAttributeType.STRING, "name"),
    R.id.scene_volume_type to Pair(RegisteredAttributeType.STRING, "type"),
    R.id.scene_volume_offset to Pair(RegisteredAttributeType.VECTOR3, "offset"),
    R.id.scene_volume_extents to Pair(RegisteredAttributeType.VECTOR3, "extents"),
    )

    /**
     * Builds a component with every attribute at its default: empty strings and zero vectors.
     */
    override val createDefaultInstance: () -> SceneVolume = { SceneVolume() }

    override fun attributeNames(): Array<String> = attributeNames_

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Maps an attribute key to its slot; for example, R.id.scene_volume_offset gives 2, the index
     * the offset delegate uses, and any other key gives -1.
     */
    override fun keyToIndex(key: Int): Int {
          if (key == R.id.scene_volume_name) return 0
  if (key == R.id.scene_volume_type) return 1
  if (key == R.id.scene_volume_offset) return 2
  if (key == R.id.scene_volume_extents) return 3
    else return -1
    }

    override fun attributeCount(): Int = 4

    public val nameId: Int = R.id.scene_volume_name
    public val typeId: Int = R.id.scene_volume_type
    public val offsetId: Int = R.id.scene_volume_offset
    public val extentsId: Int = R.id.scene_volume_extents

    /**
     * Attribute-data handles, one per key, built once with the companion.
     */
    public val nameData: StringAttributeData = StringAttributeData(nameId)
    public val typeData: StringAttributeData = StringAttributeData(typeId)
    public val offsetData: Vector3AttributeData = Vector3AttributeData(offsetId)
    public val extentsData: Vector3AttributeData = Vector3AttributeData(extentsId)

  }

  public override fun typeID():Int { return id }
  /**
   * Both lookups return the same companion object.
   */
  override fun companion(): ComponentCompanion = SceneVolume
  override fun companionUnsafe(): ComponentCompanion = SceneVolume
  /**
   * The constructor parameter of the same name is passed as the delegate's initial value for slot
   * 0.
   */
  public var name: String by StringAttribute(nameId, this, 0, name)

  public var type: String by StringAttribute(typeId, this, 1, type)

  public var offset: Vector3 by Vector3Attribute(offsetId, this, 2, offset)

  public var extents: Vector3 by Vector3Attribute(extentsId, this, 3, extents)

}
