/*
 * Defines an entity component that stores a sound's URI, volume and pitch, and a companion object
 * that describes those three attributes to the component framework through parallel tables of
 * keys, primitive types, names and metadata. Slot positions must agree everywhere: audio is 0,
 * volume is 1 and pitch is 2 in attributeKeys_, attributeTypes_, attributeNames_, keyToIndex and
 * the index passed to each attribute object. Each public property delegates its reads and writes
 * to a typed attribute object placed in a three-slot layout.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.URIAttribute
import com.meta.spatial.core.URIAttributeData

/** Component representing an audio asset. If attached to an entity, the sound will be played */
class Audio
@JvmOverloads
constructor(
    audio: Uri = Uri.parse(""),
    volume: Float = 1.0f,
    pitch: Float = 1.0f,
) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = R.id.audio_class

    /**
     * The entries sum to 3, which matches attributeCount() and the three keys below.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 2, 1)
    val attributeKeys_: IntArray =
        intArrayOf(R.id.audio_audio, R.id.audio_volume, R.id.audio_pitch)
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.URI.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "audio" to R.id.audio_audio,
            "volume" to R.id.audio_volume,
            "pitch" to R.id.audio_pitch)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.audio_audio to Pair(RegisteredAttributeType.URI, "audio"),
            R.id.audio_volume to Pair(RegisteredAttributeType.FLOAT, "volume"),
            R.id.audio_pitch to Pair(RegisteredAttributeType.FLOAT, "pitch"))
    val attributeNames_: Array<String> = arrayOf("audio", "volume", "pitch")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Maps a resource key to its slot, or -1 for an unknown key; for example, R.id.audio_volume
     * gives 1, the same index that volumeAttr is built with.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.audio_audio -> 0
          R.id.audio_volume -> 1
          R.id.audio_pitch -> 2
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name other than "audio", "volume" or "pitch".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * The default instance has an empty URI, volume 1.0 and pitch 1.0.
     */
    override val createDefaultInstance: () -> Audio = { Audio() }

    val audioId: Int = R.id.audio_audio
    val volumeId: Int = R.id.audio_volume
    val pitchId: Int = R.id.audio_pitch

    val audioData: URIAttributeData = URIAttributeData(audioId)
    val volumeData: FloatAttributeData = FloatAttributeData(volumeId)
    val pitchData: FloatAttributeData = FloatAttributeData(pitchId)

    override fun attributeCount(): Int = 3
  }

  override var cachable: Boolean = CB_EnableCaching

  // Kotlin runs initializers in textual order, so this three-slot layout exists before the
  // attribute fields below are built into slots 0, 1 and 2.
  init {
    initLayout(3)
  }

  private val audioAttr: URIAttribute = URIAttribute(audioId, this, 0, audio)
  // Through the `by` delegation, reading or assigning audio calls audioAttr's getValue or
  // setValue.
  var audio: Uri by audioAttr
  private val volumeAttr: FloatAttribute = FloatAttribute(volumeId, this, 1, volume)
  var volume: Float by volumeAttr
  private val pitchAttr: FloatAttribute = FloatAttribute(pitchId, this, 2, pitch)
  var pitch: Float by pitchAttr

  override fun typeID(): Int = Companion.id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion
}
