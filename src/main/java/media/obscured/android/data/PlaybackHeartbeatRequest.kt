/*
 * Serializable heartbeat body whose only field, active, defaults to true.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackHeartbeatRequest(
    val active: Boolean = true,
)
