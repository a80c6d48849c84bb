/*
 * Serializable payload with a device's identity, trust credential and decode capabilities;
 * clientType is "headset" unless one is passed.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class TrustedReconnectRequest(
    val deviceId: String,
    val deviceName: String,
    val clientType: String = "headset",
    val trustCredential: String,
    val decodeCapabilities: DecodeCapabilities,
)
