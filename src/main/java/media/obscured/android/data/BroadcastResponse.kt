/*
 * Declares a serializable record of seven values: protocol, version, correlationId, serverId,
 * friendlyName, port and apiMajor.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any of the seven fields is absent.
 */
@Serializable
data class BroadcastResponse(
    val protocol: String,
    val version: Int,
    val correlationId: String,
    val serverId: String,
    val friendlyName: String,
    val port: Int,
    val apiMajor: Int
)
