/*
 * Defines an entity component that holds grab-constraint settings: a lock bitmask, four min/max
 * ranges stored as Vector2 pairs, and a grabber count. The companion describes the six attributes
 * to the framework through parallel arrays and maps keyed by resource ids. Each instance stores
 * its values through attribute delegates bound to slots 0–5, after initLayout(6) has reserved
 * those slots. LockFlags wraps the raw int bitmask so callers can combine and test flags, and the
 * lockFlags property converts between it and lockFlagsValue.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

/**
 * Each min/max default spans the full finite float range, and a default instance has no lock bits
 * set and a grabber limit of 1.
 */
class IsdkGrabConstraints
@JvmOverloads
constructor(
    lockFlagsValue: Int = 0,
    scaleMinMax: Vector2 = Vector2(-Float.MAX_VALUE, Float.MAX_VALUE),
    verticalMinMax: Vector2 = Vector2(-Float.MAX_VALUE, Float.MAX_VALUE),
    depthMinMax: Vector2 = Vector2(-Float.MAX_VALUE, Float.MAX_VALUE),
    lateralMinMax: Vector2 = Vector2(-Float.MAX_VALUE, Float.MAX_VALUE),
    maxGrabbers: Int = 1,
) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id = R.id.isdk_grab_constraints_class

    val lockFlagsValueId = R.id.isdk_grab_constraints_lock_flags_value
    val scaleMinMaxId = R.id.isdk_grab_constraints_scale_min_max
    val verticalMinMaxId = R.id.isdk_grab_constraints_vertical_min_max
    val depthMinMaxId = R.id.isdk_grab_constraints_depth_min_max
    val lateralMinMaxId = R.id.isdk_grab_constraints_lateral_min_max
    val maxGrabbersId = R.id.isdk_grab_constraints_max_grabbers

    val attributeTypeCounts_ = intArrayOf(2, 0, 8, 0)

    /**
     * Index i here, in attributeTypes_ and in attributeNames_ must all describe the same
     * attribute, and i must equal both what keyToIndex returns and the slot passed to that
     * attribute's delegate. Adding an attribute means updating all of these, plus attributeCount
     * and initLayout.
     */
    val attributeKeys_ = intArrayOf(lockFlagsValueId, scaleMinMaxId, verticalMinMaxId, depthMinMaxId, lateralMinMaxId, maxGrabbersId)

    val attributeTypes_ = intArrayOf(
        AttributePrimitive.INT.ordinal,
        AttributePrimitive.VECTOR2.ordinal,
        AttributePrimitive.VECTOR2.ordinal,
        AttributePrimitive.VECTOR2.ordinal,
        AttributePrimitive.VECTOR2.ordinal,
        AttributePrimitive.INT.ordinal,
    )

    /**
     * Empty because no attribute is enum-typed; lock flags are kept as a plain Int.
     */
    val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()

    val keyStringToKeyIntMap_ = mapOf("lockFlagsValue" to lockFlagsValueId, "scaleMinMax" to scaleMinMaxId, "verticalMinMax" to verticalMinMaxId, "depthMinMax" to depthMinMaxId, "lateralMinMax" to lateralMinMaxId, "maxGrabbers" to maxGrabbersId)

    val attrMetaData_ =
        mapOf(lockFlagsValueId to Pair(RegisteredAttributeType.INT, "lockFlagsValue"), scaleMinMaxId to Pair(RegisteredAttributeType.VECTOR2, "scaleMinMax"), verticalMinMaxId to Pair(RegisteredAttributeType.VECTOR2, "verticalMinMax"), depthMinMaxId to Pair(RegisteredAttributeType.VECTOR2, "depthMinMax"), lateralMinMaxId to Pair(RegisteredAttributeType.VECTOR2, "lateralMinMax"), maxGrabbersId to Pair(RegisteredAttributeType.INT, "maxGrabbers"))

    val attributeNames_ = arrayOf("lockFlagsValue", "scaleMinMax", "verticalMinMax", "depthMinMax", "lateralMinMax", "maxGrabbers")

    override val createDefaultInstance: () -> IsdkGrabConstraints = {
      IsdkGrabConstraints()
    }

    val lockFlagsValueData = IntAttributeData(lockFlagsValueId)
    val scaleMinMaxData = Vector2AttributeData(scaleMinMaxId)
    val verticalMinMaxData = Vector2AttributeData(verticalMinMaxId)
    val depthMinMaxData = Vector2AttributeData(depthMinMaxId)
    val lateralMinMaxData = Vector2AttributeData(lateralMinMaxId)
    val maxGrabbersData = IntAttributeData(maxGrabbersId)

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Maps a resource-id key to its slot 0–5; any other key yields -1 rather than throwing.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          lockFlagsValueId -> 0
          scaleMinMaxId -> 1
          verticalMinMaxId -> 2
          depthMinMaxId -> 3
          lateralMinMaxId -> 4
          maxGrabbersId -> 5
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name not listed; the lookup is an exact string match.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Must match the six entries in the arrays above and the six slots reserved by initLayout.
     */
    override fun attributeCount(): Int = 6
  }

  override var cachable = CB_EnableCaching

  // The layout has to exist before the attributes below are created.
  init {
    initLayout(6)
  }

  private val lockFlagsValueDelegate =
      IntAttribute(lockFlagsValueId, this, 0, lockFlagsValue)
  private val scaleMinMaxDelegate =
      Vector2Attribute(scaleMinMaxId, this, 1, scaleMinMax)
  private val verticalMinMaxDelegate =
      Vector2Attribute(verticalMinMaxId, this, 2, verticalMinMax)
  private val depthMinMaxDelegate =
      Vector2Attribute(depthMinMaxId, this, 3, depthMinMax)
  private val lateralMinMaxDelegate =
      Vector2Attribute(lateralMinMaxId, this, 4, lateralMinMax)
  private val maxGrabbersDelegate =
      IntAttribute(maxGrabbersId, this, 5, maxGrabbers)

  class LockFlags(val value: Int) {
    // Bitwise union; for example, SCALE or ROTATION gives value 5.
    infix fun or(other: LockFlags): LockFlags = LockFlags(value or other.value)

    // True when any bit overlaps, not when all do. With value 5, POSITION (2) is not contained
    // because 5 and 2 is 0, but ALL (7) is contained because 5 and 7 is 5. NONE is never contained
    // in anything, since its value is 0.
    operator fun contains(flag: LockFlags): Boolean = (value and flag.value) != 0

    companion object {
      val NONE = LockFlags(0)
      val SCALE = LockFlags(1 shl 0)
      val POSITION = LockFlags(1 shl 1)
      val ROTATION = LockFlags(1 shl 2)
      /**
       * ALL has value 7, the union of the three single-bit flags.
       */
      val ALL = LockFlags(SCALE.value or POSITION.value or ROTATION.value)

      /**
       * Accepts any int unchanged, including bits above the three defined flags.
       */
      fun valueOf(value: Int): LockFlags = LockFlags(value)
    }
  }

  // The same class id for every instance, taken from the companion.
  override fun typeID(): Int = id

  var lockFlagsValue by
      lockFlagsValueDelegate

  // Each read builds a new LockFlags from the stored int, and each write stores only its raw int,
  // so lockFlagsValue remains the only stored copy of the bitmask.
  var lockFlags: LockFlags
    get() = LockFlags.valueOf(lockFlagsValue)
    set(value) {
      lockFlagsValue = value.value
    }

  var scaleMinMax by
      scaleMinMaxDelegate

  var verticalMinMax by
      verticalMinMaxDelegate

  var depthMinMax by
      depthMinMaxDelegate

  var lateralMinMax by
      lateralMinMaxDelegate

  var maxGrabbers by
      maxGrabbersDelegate

  override fun companion(): ComponentCompanion = IsdkGrabConstraints.Companion

  // Both companion accessors return the same companion object.
  override fun companionUnsafe(): ComponentCompanion = IsdkGrabConstraints.Companion
}
