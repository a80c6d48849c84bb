/*
 * Serializable snapshot of one saved playback position for an asset, with optional A/B marker
 * positions, repeat and custom-playback flags, and zero-default timestamps.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SavedPlaybackSession(
    val id: String,
    val assetId: String,
    val name: String,
    val positionMs: Long,
    val hasA: Boolean,
    val aPositionMs: Long,
    val hasB: Boolean,
    val bPositionMs: Long,
    val repeatEnabled: Boolean,
    val customPlayback: Boolean,
    val createdUnixMs: Long = 0,
    val updatedUnixMs: Long = 0,
)
