/*
 * Serializable record of a session's playback position and duration at a given revision.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackUpdate(
    val sessionId: String,
    val revision: Long,
    val positionMs: Long,
    val durationMs: Long,
    val completed: Boolean = false,
    val reason: String,
)
