package media.obscured.android.data

import kotlinx.serialization.Serializable

/** Pending response while a pairing is awaited. */
@Serializable
data class PairingPending(val status: String, val intervalSeconds: Int)
