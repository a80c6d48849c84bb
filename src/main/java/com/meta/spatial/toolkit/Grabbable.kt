/*
 * Defines an entity component that holds five grab settings. Each setting is stored through an
 * attribute delegate at a fixed slot of the component's layout. The companion object describes the
 * same five attributes to the framework as parallel tables of keys, primitive types, names and
 * metadata. When an attribute is added or reordered, its slot index, its position in every table
 * and its keyToIndex result must all stay in agreement.
 */
package com.meta.spatial.toolkit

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
import com.meta.spatial.core.CB_EnableCaching

class Grabbable
@JvmOverloads
constructor(
    enabled: Boolean = true,
    type: GrabbableType = GrabbableType.FACE,
    isGrabbed: Boolean = false,
    minHeight: Float = -Float.MAX_VALUE,
    maxHeight: Float = Float.MAX_VALUE,
) :
    ComponentBase() {
  init {
    // Reserves five slots. Kotlin runs init blocks and property initialisers in declaration order,
    // so this runs before the delegates below claim slots 0 to 4. The count must match
    // attributeCount.
    initLayout(5)
  }

  // The third argument is the slot index, which keyToIndex maps back from the key; for example,
  // grabbable_enabled maps to 0.
  private val enabledDelegate = BooleanAttribute(enabledId, this, 0, enabled)
  private val typeDelegate = EnumAttribute(typeId, this, 1, GrabbableType::class.java, type)
  private val isGrabbedDelegate = BooleanAttribute(isGrabbedId, this, 2, isGrabbed)
  private val minHeightDelegate = FloatAttribute(minHeightId, this, 3, minHeight)
  private val maxHeightDelegate = FloatAttribute(maxHeightId, this, 4, maxHeight)

  // Caching follows the shared CB_EnableCaching flag rather than a setting chosen for this
  // component.
  override var cachable: Boolean = CB_EnableCaching

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  var enabled: Boolean
    get() = enabledDelegate.getValue(this, ::enabled)
    set(value) {
      enabledDelegate.setValue(this, ::enabled, value)
    }

  var type: GrabbableType
    get() = typeDelegate.getValue(this, ::type)
    set(value) {
      typeDelegate.setValue(this, ::type, value)
    }

  var isGrabbed: Boolean
    get() = isGrabbedDelegate.getValue(this, ::isGrabbed)
    set(value) {
      isGrabbedDelegate.setValue(this, ::isGrabbed, value)
    }

  var minHeight: Float
    get() = minHeightDelegate.getValue(this, ::minHeight)
    set(value) {
      minHeightDelegate.setValue(this, ::minHeight, value)
    }

  var maxHeight: Float
    get() = maxHeightDelegate.getValue(this, ::maxHeight)
    set(value) {
      maxHeightDelegate.setValue(this, ::maxHeight, value)
    }

  override fun typeID(): Int = Grabbable.id

  companion object : ComponentCompanion {

    override val id = R.id.grabbable_class

    /**
     * Counts per primitive kind: the 3 and the 2 match the three INT entries and the two FLOAT
     * entries in attributeTypes_.
     */
    val attributeTypeCounts_ = intArrayOf(3, 0, 2, 0)

    val attributeKeys_ =
        intArrayOf(
            R.id.grabbable_enabled,
            R.id.grabbable_type,
            R.id.grabbable_is_grabbed,
            R.id.grabbable_min_height,
            R.id.grabbable_max_height,
        )

    /**
     * The two booleans and the enum are all stored as INT; only the two heights use FLOAT.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
        )

    /**
     * Only the type key appears here, since it is the one attribute backed by an enum.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(
            R.id.grabbable_type to GrabbableType::class.java,
        )

    /**
     * Provides a map of enum classes to their corresponding attribute keys.
     *
     * @return Map of enum classes with their associated attribute keys.
     */
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * The names must match attributeNames_ and the property names exactly, including case, or the
     * lookup returns null.
     */
    val keyStringToKeyIntMap_ =
        mapOf<String, Int>(
            Pair("enabled", R.id.grabbable_enabled),
            Pair("type", R.id.grabbable_type),
            Pair("isGrabbed", R.id.grabbable_is_grabbed),
            Pair("minHeight", R.id.grabbable_min_height),
            Pair("maxHeight", R.id.grabbable_max_height),
        )

    /**
     * Looks up the attribute key for an attribute name.
     *
     * @param keyString The name of the key to look up.
     * @return The associated key resource ID or null if not found.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override fun attributeCount(): Int = 5

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    val attributeNames_ = arrayOf("enabled", "type", "isGrabbed", "minHeight", "maxHeight")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * The booleans are registered as BOOLEAN here although attributeTypes_ stores them as INT, and
     * the enum type is registered as INT.
     */
    val attrMetaData_ =
        mapOf(
            R.id.grabbable_enabled to Pair(RegisteredAttributeType.BOOLEAN, "enabled"),
            R.id.grabbable_type to Pair(RegisteredAttributeType.INT, "type"),
            R.id.grabbable_is_grabbed to Pair(RegisteredAttributeType.BOOLEAN, "isGrabbed"),
            R.id.grabbable_min_height to Pair(RegisteredAttributeType.FLOAT, "minHeight"),
            R.id.grabbable_max_height to Pair(RegisteredAttributeType.FLOAT, "maxHeight"),
        )

    /**
     * Provides a map of attribute metadata for each attribute ID.
     *
     * @return Map of attribute IDs with their corresponding [RegisteredAttributeType] and attribute
     *   name.
     */
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    /**
     * Uses every constructor default: enabled, FACE, not grabbed, and no height bounds.
     */
    override val createDefaultInstance = { Grabbable() }

    val enabledId = R.id.grabbable_enabled

    val typeId = R.id.grabbable_type

    val isGrabbedId = R.id.grabbable_is_grabbed

    val minHeightId = R.id.grabbable_min_height

    val maxHeightId = R.id.grabbable_max_height

    /**
     * Inverts the slot numbers given to the delegates. For example, grabbable_max_height gives 4,
     * and a key from any other component gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.grabbable_enabled -> 0
          R.id.grabbable_type -> 1
          R.id.grabbable_is_grabbed -> 2
          R.id.grabbable_min_height -> 3
          R.id.grabbable_max_height -> 4
          else -> -1
        }

    /**
     * Holds descriptors keyed by the same ids, shared across all instances rather than holding any
     * one instance's values.
     */
    val enabledData = BooleanAttributeData(enabledId)

    val typeData = EnumAttributeData(typeId)

    val isGrabbedData = BooleanAttributeData(isGrabbedId)

    val minHeightData = FloatAttributeData(minHeightId)

    val maxHeightData = FloatAttributeData(maxHeightId)
  }
}
