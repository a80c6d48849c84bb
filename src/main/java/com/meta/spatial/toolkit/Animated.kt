/*
 * Animated is an entity component that stores six animation playback fields in attribute slots
 * laid out by its base class. Each public property reads and writes through an attribute delegate
 * bound to a fixed slot index and a resource key. The companion object describes the same six
 * attributes to the component system as parallel tables of keys, primitive types, names, metadata
 * and enum classes, plus a key-to-index lookup. Every table lists the attributes in the order of
 * slot indices 0 to 5, so adding or reordering a field means changing all of them together.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.LongAttribute
import com.meta.spatial.core.LongAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData

/**
 * @see [com.meta.spatial.core.Entity] for details on how to use Entities in your app.
 */
@Suppress("DeprecatedCallableAddReplaceWith")
public class Animated @JvmOverloads constructor(
`startTime`: Long = -1,
`pausedTime`: Float = 0f,
`playbackState`: com.meta.spatial.toolkit.PlaybackState = com.meta.spatial.toolkit.PlaybackState.`PLAYING`,
`playbackType`: com.meta.spatial.toolkit.PlaybackType = com.meta.spatial.toolkit.PlaybackType.`LOOP`,
`track`: Int = 0,
`animationName`: String = "",
) : ComponentBase() {

    /**
     * Whether instances are cached follows the imported CB_EnableCaching value, not anything set
     * per component.
     */
    override var cachable: Boolean = CB_EnableCaching

    // the layout has to exist before the attribute delegates are created
    init {
       // The six here must equal attributeCount() and the number of slot indices used by the
       // delegates below.
       initLayout(6)
    }

    /**
     * Slot index 0 must agree with keyToIndex for startTimeId; the constructor default of -1 is
     * stored as given.
     */
    private val startTimeDelegate = LongAttribute(startTimeId, this, 0, startTime)

    public var startTime: Long by startTimeDelegate

    private val pausedTimeDelegate = FloatAttribute(pausedTimeId, this, 1, pausedTime)

    public var pausedTime: Float by pausedTimeDelegate

    /**
     * Enum delegates are given the enum class, matching the entries in enumClassesMap_, while the
     * slot itself is declared INT in attributeTypes_.
     */
    private val playbackStateDelegate = EnumAttribute<com.meta.spatial.toolkit.PlaybackState>(
           playbackStateId,
            this,
            2,
            com.meta.spatial.toolkit.PlaybackState::class.java,
       playbackState )

    public var playbackState: com.meta.spatial.toolkit.PlaybackState by playbackStateDelegate

    private val playbackTypeDelegate = EnumAttribute<com.meta.spatial.toolkit.PlaybackType>(
           playbackTypeId,
            this,
            3,
            com.meta.spatial.toolkit.PlaybackType::class.java,
       playbackType )

    public var playbackType: com.meta.spatial.toolkit.PlaybackType by playbackTypeDelegate

    private val trackDelegate = IntAttribute(trackId, this, 4, track)

    public var track: Int by trackDelegate

    private val animationNameDelegate = StringAttribute(animationNameId, this, 5, animationName)

    public var animationName: String by animationNameDelegate

    /**
     * typeID and the companion's id both return the same resource key, so an instance and its
     * companion name the same component type.
     */
    override fun typeID(): Int = id_2

    override fun companion(): ComponentCompanion = Companion

    override fun companionUnsafe(): ComponentCompanion = Companion

    public companion object : ComponentCompanion {
        override val id: Int
            get() = id_2

        private val id_2: Int = R.id.animated_class

        override fun attributeNames(): Array<String> = attributeNames_

        /**
         * Turns a resource key into its slot index; for example animated_track gives 4, the index
         * trackDelegate uses, and any key outside this component gives -1.
         */
        override fun keyToIndex(key: Int): Int =
                when (key) {
                    R.id.animated_start_time -> 0
                    R.id.animated_paused_time -> 1
                    R.id.animated_playback_state -> 2
                    R.id.animated_playback_type -> 3
                    R.id.animated_track -> 4
                    R.id.animated_animation_name -> 5
                    else -> -1
                }

        override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

        override fun attributeKeys(): IntArray = attributeKeys_

        override fun attributeTypes(): IntArray = attributeTypes_

        override fun attributeMetaData(): Map<Int,Pair<RegisteredAttributeType,String>> = attrMetaData_

        override fun enumClassesMap(): Map<Int,Class<out Enum<*>>> = enumClassesMap_

        override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_.get(keyString)

        override fun attributeCount(): Int = 6

        /**
         * Builds an instance from every constructor default: startTime -1, pausedTime 0, PLAYING,
         * LOOP, track 0 and an empty name.
         */
        override val createDefaultInstance: () -> ComponentBase = ::Animated

        public val startTimeId: Int = R.id.animated_start_time

        public val pausedTimeId: Int = R.id.animated_paused_time

        public val playbackStateId: Int = R.id.animated_playback_state

        public val playbackTypeId: Int = R.id.animated_playback_type

        public val trackId: Int = R.id.animated_track

        public val animationNameId: Int = R.id.animated_animation_name

        /**
         * Each data value wraps only an attribute id, typed by its primitive kind; both enum
         * fields use EnumAttributeData.
         */
        public val startTimeData: LongAttributeData = LongAttributeData(startTimeId)

        public val pausedTimeData: FloatAttributeData = FloatAttributeData(pausedTimeId)

        public val playbackStateData: EnumAttributeData =
                EnumAttributeData(playbackStateId)

        public val playbackTypeData: EnumAttributeData =
                EnumAttributeData(playbackTypeId)

        public val trackData: IntAttributeData = IntAttributeData(trackId)

        public val animationNameData: StringAttributeData = StringAttributeData(animationNameId)

        /**
         * The four counts sum to six, matching attributeCount(); the 3 corresponds to the three
         * INT entries in attributeTypes_, while LONG, FLOAT and STRING appear once each.
         */
        val attributeTypeCounts_ = intArrayOf(3,1,1,1)

        val attributeKeys_ = intArrayOf(R.id.animated_start_time, R.id.animated_paused_time, R.id.animated_playback_state, R.id.animated_playback_type, R.id.animated_track, R.id.animated_animation_name)

        /**
         * playbackState and playbackType are declared INT here and in attrMetaData_, with their
         * enum classes kept separately in enumClassesMap_.
         */
        val attributeTypes_ = intArrayOf(AttributePrimitive.LONG.ordinal, AttributePrimitive.FLOAT.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.STRING.ordinal)

        val attrMetaData_ = mapOf(Pair(R.id.animated_start_time, Pair(RegisteredAttributeType.LONG, "startTime")), Pair(R.id.animated_paused_time, Pair(RegisteredAttributeType.FLOAT, "pausedTime")), Pair(R.id.animated_playback_state, Pair(RegisteredAttributeType.INT, "playbackState")), Pair(R.id.animated_playback_type, Pair(RegisteredAttributeType.INT, "playbackType")), Pair(R.id.animated_track, Pair(RegisteredAttributeType.INT, "track")), Pair(R.id.animated_animation_name, Pair(RegisteredAttributeType.STRING, "animationName")))

        val enumClassesMap_: Map<Int,Class<out Enum<*>>> = mapOf(Pair(R.id.animated_playback_state, com.meta.spatial.toolkit.PlaybackState::class.java), Pair(R.id.animated_playback_type, com.meta.spatial.toolkit.PlaybackType::class.java))

        /**
         * These names must match attributeNames_ and the metadata names exactly, since
         * keyStringToKeyIntMap returns null for any string not listed.
         */
        val keyStringToKeyIntMap_ = mapOf(Pair("startTime", R.id.animated_start_time), Pair("pausedTime", R.id.animated_paused_time), Pair("playbackState", R.id.animated_playback_state), Pair("playbackType", R.id.animated_playback_type), Pair("track", R.id.animated_track), Pair("animationName", R.id.animated_animation_name))

        val attributeNames_ = arrayOf("startTime", "pausedTime", "playbackState", "playbackType", "track", "animationName")

    }
}
