package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * The server's record of a playback history session after a start or checkpoint. Its sessionId
 * and revision are what the next PlaybackUpdate carries.
 */
@Serializable
data class PlaybackCheckpoint(
    val sessionId: String,
    val revision: Long,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val completed: Boolean = false,
)
