/*
 * Serializable record of one audio codec's decode support: MIME type, hardware acceleration flag,
 * profile and level lists, and a channel count.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * When these fields are left out while building or deserializing, the lists default to empty and
 * maxChannels defaults to zero.
 */
@Serializable
data class AudioDecodeCapability(
    val codec: String,
    val mimeType: String,
    val hardwareAccelerated: Boolean,
    val profiles: List<Int> = emptyList(),
    val levels: List<Int> = emptyList(),
    val maxChannels: Int = 0,
)
