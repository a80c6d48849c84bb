/*
 * Declares a component that holds five animation settings: playback state, speed, playback type,
 * track index and blend duration in milliseconds. The companion publishes parallel tables of keys,
 * primitive types, names, metadata and enum classes, all listing the attributes in the same order,
 * and keyToIndex maps each key to its position. Each instance calls initLayout(5) and then binds
 * every property to its key and slot index through an attribute delegate, so property access goes
 * through the delegates rather than plain fields.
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
import com.meta.spatial.core.RegisteredAttributeType

class BlendedAnimation
@JvmOverloads
constructor(
    playbackState: BlendedPlaybackState = BlendedPlaybackState.PLAYING,
    playbackSpeed: Float = 1f,
    playbackType: BlendedPlaybackType = BlendedPlaybackType.LOOP,
    track: Int = 0,
    blendDurationMs: Int = 200,
) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = R.id.blended_animation_class

    // Number of attributes per primitive type
    val attributeTypeCounts_ = intArrayOf(4, 0, 1, 0)
    /**
     * Position i here, in attributeTypes_, in attributeNames_ and in keyToIndex all refer to the
     * same attribute, so adding or reordering an attribute means changing every table together.
     */
    val attributeKeys_ =
        intArrayOf(
            R.id.blended_animation_playback_state,
            R.id.blended_animation_playback_speed,
            R.id.blended_animation_playback_type,
            R.id.blended_animation_track,
            R.id.blended_animation_blend_duration_ms,
        )
    /**
     * Both enum attributes are listed as INT, and playbackSpeed is the only FLOAT.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
        )
    /**
     * Only the two enum-valued keys appear here, pairing each stored INT attribute with the enum
     * class it is read back as.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(
            R.id.blended_animation_playback_state to BlendedPlaybackState::class.java,
            R.id.blended_animation_playback_type to BlendedPlaybackType::class.java,
        )
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "playbackState" to R.id.blended_animation_playback_state,
            "playbackSpeed" to R.id.blended_animation_playback_speed,
            "playbackType" to R.id.blended_animation_playback_type,
            "track" to R.id.blended_animation_track,
            "blendDurationMs" to R.id.blended_animation_blend_duration_ms,
        )
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.blended_animation_playback_state to
                Pair(RegisteredAttributeType.INT, "playbackState"),
            R.id.blended_animation_playback_speed to
                Pair(RegisteredAttributeType.FLOAT, "playbackSpeed"),
            R.id.blended_animation_playback_type to
                Pair(RegisteredAttributeType.INT, "playbackType"),
            R.id.blended_animation_track to Pair(RegisteredAttributeType.INT, "track"),
            R.id.blended_animation_blend_duration_ms to
                Pair(RegisteredAttributeType.INT, "blendDurationMs"),
        )
    val attributeNames_ =
        arrayOf("playbackState", "playbackSpeed", "playbackType", "track", "blendDurationMs")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Unknown keys give -1 rather than throwing, so callers must check for it before using the
     * result as a slot.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.blended_animation_playback_state -> 0
          R.id.blended_animation_playback_speed -> 1
          R.id.blended_animation_playback_type -> 2
          R.id.blended_animation_track -> 3
          R.id.blended_animation_blend_duration_ms -> 4
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name not in the map, for example "blendDuration" without the Ms suffix.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * The no-argument call takes every constructor default: PLAYING, speed 1, LOOP, track 0 and a
     * 200 ms blend.
     */
    override val createDefaultInstance: () -> BlendedAnimation = { BlendedAnimation() }
    val playbackStateId = R.id.blended_animation_playback_state
    val playbackSpeedId = R.id.blended_animation_playback_speed
    val playbackTypeId = R.id.blended_animation_playback_type
    val trackId = R.id.blended_animation_track
    val blendDurationMsId = R.id.blended_animation_blend_duration_ms

    /**
     * The two enum keys get EnumAttributeData, matching their entries in enumClassesMap_.
     */
    val playbackStateData = EnumAttributeData(playbackStateId)
    val playbackSpeedData = FloatAttributeData(playbackSpeedId)
    val playbackTypeData = EnumAttributeData(playbackTypeId)
    val trackData = IntAttributeData(trackId)
    val blendDurationMsData = IntAttributeData(blendDurationMsId)

    /**
     * Must stay equal to the length of attributeKeys_ and to the slot count passed to initLayout.
     */
    override fun attributeCount(): Int = 5
  }

  override var cachable: Boolean = CB_EnableCaching

  // Kotlin runs init blocks and property initialisers in declaration order, so the layout is set
  // up before any of the delegates below are created.
  init {
    initLayout(5)
  }

  // The third argument is the slot index, which must match keyToIndex for the same key (0 here, up
  // to 4 for blendDurationMs); the constructor parameter of the same name supplies the initial
  // value.
  var playbackState: BlendedPlaybackState by
      EnumAttribute(
          playbackStateId,
          this,
          0,
          BlendedPlaybackState::class.java,
          playbackState,
      )

  var playbackSpeed: Float by FloatAttribute(playbackSpeedId, this, 1, playbackSpeed)

  var playbackType: BlendedPlaybackType by
      EnumAttribute(
          playbackTypeId,
          this,
          2,
          BlendedPlaybackType::class.java,
          playbackType,
      )

  var track: Int by IntAttribute(trackId, this, 3, track)

  var blendDurationMs: Int by IntAttribute(blendDurationMsId, this, 4, blendDurationMs)

  // Returns the companion's id, so every instance reports the same type ID.
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion
}
