/*
 * Models the four outcomes of a pairing poll: pending with an interval in seconds, approved with a
 * session, denied, or expired.
 */
package media.obscured.android.data

sealed interface PairingPollResult {
    data class Pending(val intervalSeconds: Int) : PairingPollResult
    data class Approved(val session: SessionCreated) : PairingPollResult
    data object Denied : PairingPollResult
    data object Expired : PairingPollResult
}
