/*
 * Serializable pairing start request carrying the device's id, name and decode capabilities, with
 * clientType defaulting to "headset".
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PairingStartRequest(
    val deviceId: String,
    val deviceName: String,
    val clientType: String = "headset",
    val decodeCapabilities: DecodeCapabilities,
)
