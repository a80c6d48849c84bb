/*
 * Defines a component that stores eight follow settings (target entity, offset pose, angle bounds,
 * follow type, tolerance, speed and an active flag) and describes their layout to the component
 * system. Each property is delegated to an attribute object bound to a fixed slot from 0 to 7, and
 * the slots are sized by initLayout. The companion publishes the same eight attributes as parallel
 * key, type, name and metadata tables, plus lookups from key or name. Every table, the delegate
 * slots and keyToIndex list the attributes in one order, so a new attribute must be added at the
 * same position in all of them.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.Pose
import com.meta.spatial.core.PoseAttribute
import com.meta.spatial.core.PoseAttributeData
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3

/**
 * Defaults give no target (the null entity), an offset three units along z, angle bounds of -90 to
 * 90, FACE type, tolerance 0.2, speed 1 and active true.
 */
public class Followable
/**
 * JvmOverloads makes Java overloads, so Java callers can leave out trailing arguments just as
 * Kotlin callers can.
 */
@JvmOverloads
constructor(
    target: Entity = Entity.nullEntity(),
    offset: Pose = Pose(Vector3(0f, 0f, 3f), Quaternion(0f, 0f, 1f, 0f)),
    minAngle: Float = -90f,
    maxAngle: Float = 90f,
    type: FollowableType = FollowableType.FACE,
    tolerance: Float = 0.2f,
    speed: Float = 1f,
    active: Boolean = true,
) : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

  init {
    // Kotlin runs init blocks and property initializers in the order they are written, so the
    // eight slots exist before the delegates below are created; the 8 must match attributeCount().
    initLayout(8)
  }

  // Each delegate's slot number must equal what keyToIndex returns for its key, for example target
  // at 0; the constructor argument becomes the starting value.
  var target: Entity by EntityAttribute(targetId, this, 0, target)
  var offset: Pose by PoseAttribute(offsetId, this, 1, offset)
  var minAngle: Float by FloatAttribute(minAngleId, this, 2, minAngle)
  var maxAngle: Float by FloatAttribute(maxAngleId, this, 3, maxAngle)
  // The enum class is passed so the stored value can be turned back into a FollowableType;
  // attributeTypes_ lists this slot as INT, and enumClassesMap_ ties typeId to the same enum.
  var type: FollowableType by EnumAttribute(typeId, this, 4, FollowableType::class.java, type)
  var tolerance: Float by FloatAttribute(toleranceId, this, 5, tolerance)
  var speed: Float by FloatAttribute(speedId, this, 6, speed)
  var active: Boolean by BooleanAttribute(activeId, this, 7, active)

  // The type id is the companion's id, so every Followable instance reports the same value.
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.followable_class

    val attributeTypeCounts_: IntArray = intArrayOf(2, 1, 11, 0)

    /**
     * Position in this array is the layout index, so this order must match keyToIndex and
     * attributeTypes_.
     */
    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.followable_target,
            R.id.followable_offset,
            R.id.followable_min_angle,
            R.id.followable_max_angle,
            R.id.followable_type,
            R.id.followable_tolerance,
            R.id.followable_speed,
            R.id.followable_active)

    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.ENTITY.ordinal,
            AttributePrimitive.POSE.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal)

    /**
     * type is the only enum-valued attribute, so it is the only entry here.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.followable_type to FollowableType::class.java)

    /**
     * Turns the property names into attribute keys for lookups by string.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "target" to R.id.followable_target,
            "offset" to R.id.followable_offset,
            "minAngle" to R.id.followable_min_angle,
            "maxAngle" to R.id.followable_max_angle,
            "type" to R.id.followable_type,
            "tolerance" to R.id.followable_tolerance,
            "speed" to R.id.followable_speed,
            "active" to R.id.followable_active)

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.followable_target to Pair(RegisteredAttributeType.ENTITY, "target"),
            R.id.followable_offset to Pair(RegisteredAttributeType.POSE, "offset"),
            R.id.followable_min_angle to Pair(RegisteredAttributeType.FLOAT, "minAngle"),
            R.id.followable_max_angle to Pair(RegisteredAttributeType.FLOAT, "maxAngle"),
            R.id.followable_type to Pair(RegisteredAttributeType.INT, "type"),
            R.id.followable_tolerance to Pair(RegisteredAttributeType.FLOAT, "tolerance"),
            R.id.followable_speed to Pair(RegisteredAttributeType.FLOAT, "speed"),
            R.id.followable_active to Pair(RegisteredAttributeType.BOOLEAN, "active"))

    val attributeNames_: Array<String> =
        arrayOf("target", "offset", "minAngle", "maxAngle", "type", "tolerance", "speed", "active")

    /**
     * Builds an instance with every constructor default, including the null-entity target.
     */
    override val createDefaultInstance: () -> Followable = { Followable() }

    val targetId: Int = R.id.followable_target
    val offsetId: Int = R.id.followable_offset
    val minAngleId: Int = R.id.followable_min_angle
    val maxAngleId: Int = R.id.followable_max_angle
    val typeId: Int = R.id.followable_type
    val toleranceId: Int = R.id.followable_tolerance
    val speedId: Int = R.id.followable_speed
    val activeId: Int = R.id.followable_active

    /**
     * Each data object is built from the matching key above.
     */
    val targetData: EntityAttributeData = EntityAttributeData(targetId)
    val offsetData: PoseAttributeData = PoseAttributeData(offsetId)
    val minAngleData: FloatAttributeData = FloatAttributeData(minAngleId)
    val maxAngleData: FloatAttributeData = FloatAttributeData(maxAngleId)
    val typeData: EnumAttributeData = EnumAttributeData(typeId)
    val toleranceData: FloatAttributeData = FloatAttributeData(toleranceId)
    val speedData: FloatAttributeData = FloatAttributeData(speedId)
    val activeData: BooleanAttributeData = BooleanAttributeData(activeId)

    override fun attributeNames(): Array<String> = attributeNames_

    // maps an attribute key to its layout index, -1 if unknown
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.followable_target -> 0
          R.id.followable_offset -> 1
          R.id.followable_min_angle -> 2
          R.id.followable_max_angle -> 3
          R.id.followable_type -> 4
          R.id.followable_tolerance -> 5
          R.id.followable_speed -> 6
          R.id.followable_active -> 7
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * An unknown name gives null, while an unknown key in keyToIndex gives -1.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Must equal the slot count given to initLayout and the length of each attribute table.
     */
    override fun attributeCount(): Int = 8
  }
}
