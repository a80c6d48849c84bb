/*
 * Serializable request with a single startFromBeginning flag that defaults to false when omitted.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackHistoryStartRequest(
    val startFromBeginning: Boolean = false
)
