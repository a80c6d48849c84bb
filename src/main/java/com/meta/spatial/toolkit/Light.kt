/*
 * Describes a light as a component with nine attributes (kind, color, intensity, range, direction,
 * two spot cone angles, shadow flag, enabled flag), stored in slots laid out by the base
 * component. The companion holds parallel tables of names, keys, primitive types, metadata and
 * indices. Each table lists the attributes in the same order, 0 to 8. The delegated properties
 * read and write those same slots by index, so the tables and the delegates must agree. The layout
 * must be created before any delegate is built.
 */
package com.meta.spatial.toolkit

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

class Light @JvmOverloads constructor(
    type: LightType = LightType.POINT,
    color: Vector3 = Vector3(1f, 1f, 1f),
    intensity: Float = 1f,
    range: Float = 10f,
    direction: Vector3 = Vector3(0f, -1f, 0f),
    spotOuterAngle: Float = 45f,
    spotInnerAngle: Float = 30f,
    castsShadow: Boolean = false,
    enabled: Boolean = true
) : ComponentBase() {
    /**
     * Sets the base class's caching flag to CB_EnableCaching for every Light instance.
     */
    override var cachable = CB_EnableCaching

    companion object : ComponentCompanion {

        private const val classId = R.id.light_class

        /**
         * Position in this array is the attribute's slot index, matching attributeKeys_,
         * attributeTypes_ and the index passed to each property delegate.
         */
        val attributeNames_ =
            arrayOf(
                "type",
                "color",
                "intensity",
                "range",
                "direction",
                "spotOuterAngle",
                "spotInnerAngle",
                "castsShadow",
                "enabled",
            )

        override fun attributeNames() = attributeNames_

        /**
         * Hard-coded, so it must be kept equal to the length of the attribute arrays and to the
         * count passed to initLayout.
         */
        override fun attributeCount() = 9

        val attributeTypeCounts_ = intArrayOf(3, 0, 10, 0)

        override fun attributeTypeCounts() = attributeTypeCounts_

        val attributeKeys_ =
            intArrayOf(
                R.id.light_type,
                R.id.light_color,
                R.id.light_intensity,
                R.id.light_range,
                R.id.light_direction,
                R.id.light_spot_outer_angle,
                R.id.light_spot_inner_angle,
                R.id.light_casts_shadow,
                R.id.light_enabled,
            )

        override fun attributeKeys() = attributeKeys_

        /**
         * Holds one primitive ordinal per slot. The enum kind and both boolean flags use the INT
         * primitive here, while attrMetaData_ registers the flags as BOOLEAN.
         */
        val attributeTypes_ =
            intArrayOf(
                AttributePrimitive.INT.ordinal,
                AttributePrimitive.VECTOR3.ordinal,
                AttributePrimitive.FLOAT.ordinal,
                AttributePrimitive.FLOAT.ordinal,
                AttributePrimitive.VECTOR3.ordinal,
                AttributePrimitive.FLOAT.ordinal,
                AttributePrimitive.FLOAT.ordinal,
                AttributePrimitive.INT.ordinal,
                AttributePrimitive.INT.ordinal,
            )

        override fun attributeTypes() = attributeTypes_

        /**
         * Only the type attribute is an enum, so this map has a single entry tying its key to
         * LightType.
         */
        val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>(R.id.light_type to LightType::class.java)

        override fun enumClassesMap() = enumClassesMap_

        val keyStringToKeyIntMap_ =
            mapOf<String, Int>(
                Pair("type", R.id.light_type),
                Pair("color", R.id.light_color),
                Pair("intensity", R.id.light_intensity),
                Pair("range", R.id.light_range),
                Pair("direction", R.id.light_direction),
                Pair("spotOuterAngle", R.id.light_spot_outer_angle),
                Pair("spotInnerAngle", R.id.light_spot_inner_angle),
                Pair("castsShadow", R.id.light_casts_shadow),
                Pair("enabled", R.id.light_enabled),
            )

        /**
         * Looks up the attribute name in the map and returns null for any name not listed, for
         * example "radius".
         */
        override fun keyStringToKeyIntMap(keyString: String) = keyStringToKeyIntMap_[keyString]

        /**
         * Maps each attribute key to its registered type and its serialized name; the names match
         * attributeNames_ entry for entry.
         */
        val attrMetaData_ =
            mapOf(
                Pair(R.id.light_type, Pair(RegisteredAttributeType.INT, "type")),
                Pair(R.id.light_color, Pair(RegisteredAttributeType.VECTOR3, "color")),
                Pair(R.id.light_intensity, Pair(RegisteredAttributeType.FLOAT, "intensity")),
                Pair(R.id.light_range, Pair(RegisteredAttributeType.FLOAT, "range")),
                Pair(R.id.light_direction, Pair(RegisteredAttributeType.VECTOR3, "direction")),
                Pair(R.id.light_spot_outer_angle, Pair(RegisteredAttributeType.FLOAT, "spotOuterAngle")),
                Pair(R.id.light_spot_inner_angle, Pair(RegisteredAttributeType.FLOAT, "spotInnerAngle")),
                Pair(R.id.light_casts_shadow, Pair(RegisteredAttributeType.BOOLEAN, "castsShadow")),
                Pair(R.id.light_enabled, Pair(RegisteredAttributeType.BOOLEAN, "enabled")),
            )

        override fun attributeMetaData() = attrMetaData_

        override val id = classId

        /**
         * Turns an attribute key into its slot index, the same number each property delegate uses.
         * For example, R.id.light_range gives 3, which is the index passed to the range
         * FloatAttribute. Any other key gives -1.
         */
        override fun keyToIndex(key: Int): Int =
            when (key) {
                R.id.light_type -> 0
                R.id.light_color -> 1
                R.id.light_intensity -> 2
                R.id.light_range -> 3
                R.id.light_direction -> 4
                R.id.light_spot_outer_angle -> 5
                R.id.light_spot_inner_angle -> 6
                R.id.light_casts_shadow -> 7
                R.id.light_enabled -> 8
                else -> -1
            }

        /**
         * Builds a Light with every constructor default: POINT, white color (1,1,1), intensity 1,
         * range 10, direction (0,-1,0), outer angle 45, inner angle 30, no shadow, and enabled.
         */
        override val createDefaultInstance: () -> Light = { Light() }

        /**
         * Exposes the attribute keys publicly so callers do not need to reach the R.id names
         * directly.
         */
        val typeId: Int = R.id.light_type

        val colorId: Int = R.id.light_color

        val intensityId: Int = R.id.light_intensity

        val rangeId: Int = R.id.light_range

        val directionId: Int = R.id.light_direction

        val spotOuterAngleId: Int = R.id.light_spot_outer_angle

        val spotInnerAngleId: Int = R.id.light_spot_inner_angle

        val castsShadowId: Int = R.id.light_casts_shadow

        val enabledId: Int = R.id.light_enabled

        /**
         * Holds one attribute data object per attribute, each built from the matching key above.
         */
        val typeData = EnumAttributeData(typeId)

        val colorData = Vector3AttributeData(colorId)

        val intensityData = FloatAttributeData(intensityId)

        val rangeData = FloatAttributeData(rangeId)

        val directionData = Vector3AttributeData(directionId)

        val spotOuterAngleData = FloatAttributeData(spotOuterAngleId)

        val spotInnerAngleData = FloatAttributeData(spotInnerAngleId)

        val castsShadowData = BooleanAttributeData(castsShadowId)

        val enabledData = BooleanAttributeData(enabledId)
    }

    // The layout has to exist before the attribute delegates are created.
    init {
        // Kotlin runs init blocks and property initializers in the order they are written, so this
        // block must stay above the delegated properties. Nine slots are reserved, one for each
        // delegate index 0 to 8.
        initLayout(9)
    }

    /**
     * Type of light
     */
    var type: LightType by EnumAttribute(typeId, this, 0, LightType::class.java, type)

    /**
     * Light color RGB
     */
    var color: Vector3 by Vector3Attribute(colorId, this, 1, color)

    /**
     * Light intensity
     */
    var intensity: Float by FloatAttribute(intensityId, this, 2, intensity)

    /**
     * Maximum range
     */
    var range: Float by FloatAttribute(rangeId, this, 3, range)

    /**
     * Direction vector
     */
    var direction: Vector3 by Vector3Attribute(directionId, this, 4, direction)

    /**
     * Spot light outer cone angle
     */
    var spotOuterAngle: Float by FloatAttribute(spotOuterAngleId, this, 5, spotOuterAngle)

    /**
     * Spot light inner cone angle
     */
    var spotInnerAngle: Float by FloatAttribute(spotInnerAngleId, this, 6, spotInnerAngle)

    /**
     * Whether this light casts shadows
     */
    var castsShadow: Boolean by BooleanAttribute(castsShadowId, this, 7, castsShadow)

    /**
     * Whether this light is enabled
     */
    var enabled: Boolean by BooleanAttribute(enabledId, this, 8, enabled)

    /**
     * Returns the same classId that the companion exposes as id.
     */
    override fun typeID() = classId

    override fun companion() = Companion

    /**
     * Returns the same companion object as companion().
     */
    override fun companionUnsafe() = Light.Companion
}
