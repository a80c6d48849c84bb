/*
 * Serializable pairing start result holding the pairing id, device code and status, plus expiry
 * and interval, both in seconds.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PairingStarted(
    val pairingId: String,
    val deviceCode: String,
    val status: String,
    val expiresInSeconds: Int,
    val intervalSeconds: Int,
)
