/*
 * Tracks whether an entity can be grabbed and how it moves while held, as five attributes: an
 * enabled flag, the grab state, the movement type, a responsiveness value and a billboard
 * orientation. The companion describes each attribute by its resource key, slot index 0 to 4,
 * storage primitive, registered type, name string and, for the two enum attributes, the enum
 * class. Every table lists the same five keys in the same order, so position i always describes
 * slot i. Each instance reserves five slots, and every property then reads and writes its own slot
 * through an attribute delegate.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

public class IsdkGrabbable
/**
 * Java callers get one overload for each run of trailing defaults, so they can leave out any
 * suffix of the arguments.
 */
@JvmOverloads
constructor(
    enabled: Boolean = true,
    grabState: IsdkGrabState = IsdkGrabState.NotGrabbed,
    movementType: IsdkGrabMovementType = IsdkGrabMovementType.Direct,
    responsiveness: Float = 0.15f,
    billboardOrientation: Vector3 = Vector3(0f, 0f, 0f),
) : ComponentBase()
{
    companion object : ComponentCompanion {
        override val id: Int = R.id.isdk_grabbable_class

        val enabledId = R.id.isdk_grabbable_enabled
        val grabStateId = R.id.isdk_grabbable_grab_state
        val movementTypeId = R.id.isdk_grabbable_movement_type
        val responsivenessId = R.id.isdk_grabbable_responsiveness
        val billboardOrientationId = R.id.isdk_grabbable_billboard_orientation

        /**
         * Gives the slot each key occupies, using the same indices the property delegates are
         * built with; any unknown key maps to -1.
         */
        override fun keyToIndex(key: Int): Int =
            when (key) {
                enabledId -> 0
                grabStateId -> 1
                movementTypeId -> 2
                responsivenessId -> 3
                billboardOrientationId -> 4
                else -> -1
            }

        val attributeTypeCounts_: IntArray =
            intArrayOf(3, 0, 4, 0)

        override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

        val attributeKeys_: IntArray =
            intArrayOf(
                enabledId,
                grabStateId,
                movementTypeId,
                responsivenessId,
                billboardOrientationId,
            )

        override fun attributeKeys(): IntArray = attributeKeys_

        /**
         * The boolean and the two enums are all stored as the INT primitive, and the order must
         * follow attributeKeys_.
         */
        val attributeTypes_: IntArray =
            intArrayOf(
                AttributePrimitive.INT.ordinal,
                AttributePrimitive.INT.ordinal,
                AttributePrimitive.INT.ordinal,
                AttributePrimitive.FLOAT.ordinal,
                AttributePrimitive.VECTOR3.ordinal,
            )

        override fun attributeTypes(): IntArray = attributeTypes_

        /**
         * Only the two enum attributes have entries, so looking up any other key returns null.
         */
        val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
            mapOf(
                Pair(
                    grabStateId,
                    IsdkGrabState::class.java,
                ),
                Pair(
                    movementTypeId,
                    IsdkGrabMovementType::class.java,
                ),
            )

        override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

        val keyStringToKeyIntMap_: Map<String, Int> =
            mapOf(
                Pair("enabled", enabledId),
                Pair("grabState", grabStateId),
                Pair("movementType", movementTypeId),
                Pair("responsiveness", responsivenessId),
                Pair("billboardOrientation", billboardOrientationId),
            )

        /**
         * Looks up the same names as attributeNames_, so "grabState" gives grabStateId; an unknown
         * name gives null.
         */
        override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

        /**
         * Unlike attributeTypes_, enabled is registered here as BOOLEAN, while the two enums are
         * registered as INT.
         */
        val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
            mapOf(
                Pair(
                    enabledId,
                    Pair(
                        RegisteredAttributeType.BOOLEAN,
                        "enabled",
                    ),
                ),
                Pair(
                    grabStateId,
                    Pair(
                        RegisteredAttributeType.INT,
                        "grabState",
                    ),
                ),
                Pair(
                    movementTypeId,
                    Pair(
                        RegisteredAttributeType.INT,
                        "movementType",
                    ),
                ),
                Pair(
                    responsivenessId,
                    Pair(
                        RegisteredAttributeType.FLOAT,
                        "responsiveness",
                    ),
                ),
                Pair(
                    billboardOrientationId,
                    Pair(
                        RegisteredAttributeType.VECTOR3,
                        "billboardOrientation",
                    ),
                ),
            )

        override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

        val attributeNames_: Array<String> =
            arrayOf(
                "enabled",
                "grabState",
                "movementType",
                "responsiveness",
                "billboardOrientation",
            )

        override fun attributeNames(): Array<String> = attributeNames_

        /**
         * One data descriptor per attribute, each built only from its key.
         */
        val enabledData: BooleanAttributeData = BooleanAttributeData(enabledId)

        val grabStateData: EnumAttributeData = EnumAttributeData(grabStateId)

        val movementTypeData: EnumAttributeData = EnumAttributeData(movementTypeId)

        val responsivenessData: FloatAttributeData = FloatAttributeData(responsivenessId)

        val billboardOrientationData: Vector3AttributeData = Vector3AttributeData(billboardOrientationId)

        /**
         * Must equal the number of keys in the tables above and the slot count passed to
         * initLayout.
         */
        override fun attributeCount(): Int = 5

        /**
         * Uses every constructor default: enabled true, NotGrabbed, Direct, responsiveness 0.15
         * and a zero orientation vector.
         */
        override val createDefaultInstance: () -> IsdkGrabbable = { IsdkGrabbable() }
    }

    override var cachable: Boolean = CB_EnableCaching

    override fun typeID(): Int = Companion.id

    override fun companion(): ComponentCompanion = Companion

    override fun companionUnsafe(): ComponentCompanion = Companion

    // Kotlin runs init blocks and property initializers in source order, so this block must stay
    // above the delegated properties; that way the five-slot layout exists before any delegate is
    // created with its initial value.
    init {
        this.initLayout(5)
    }

    // The third argument is the slot index, which must match keyToIndex for the same key.
    public var enabled: Boolean by BooleanAttribute(enabledId, this, 0, enabled)

    // Enum delegates also take the enum class, the same class listed for this key in
    // enumClassesMap_.
    public var grabState: IsdkGrabState by EnumAttribute(grabStateId, this, 1, IsdkGrabState::class.java, grabState)

    public var movementType: IsdkGrabMovementType by
        EnumAttribute(movementTypeId, this, 2, IsdkGrabMovementType::class.java, movementType)

    public var responsiveness: Float by FloatAttribute(responsivenessId, this, 3, responsiveness)

    public var billboardOrientation: Vector3 by
        Vector3Attribute(billboardOrientationId, this, 4, billboardOrientation)
}
