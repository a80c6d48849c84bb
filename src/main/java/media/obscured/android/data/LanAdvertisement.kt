package media.obscured.android.data

import kotlinx.serialization.Serializable

/** The serializable payload of a LAN advertisement. */
@Serializable
data class LanAdvertisement(
    val protocol: String,
    val version: Int,
    val correlationId: String,
    val serverId: String,
    val friendlyName: String,
    val port: Int,
    val apiMajor: Int,
)
