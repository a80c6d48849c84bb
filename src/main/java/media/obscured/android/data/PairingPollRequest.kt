/*
 * Serializable body holding a pairing id and a device id.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PairingPollRequest(val pairingId: String, val deviceId: String)
