package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * The heartbeat reply: whether the server holds the playback session as active.
 */
@Serializable
data class PlaybackStatus(
    val active: Boolean,
)
