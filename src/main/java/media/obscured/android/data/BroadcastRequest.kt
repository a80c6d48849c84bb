/*
 * Serializable payload of protocol name, integer version and correlation id, visible only within
 * its module.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
internal data class BroadcastRequest(
    val protocol: String,
    val version: Int,
    val correlationId: String,
)
