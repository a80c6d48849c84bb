/*
 * Bundles the details of a playback failure; each field defaults to zero, an empty string or an
 * empty list.
 */
package media.obscured.android.data

data class PlaybackFailureSignal(
    val httpStatus: Int = 0,
    val serverCode: String = "",
    val playerErrorCode: String = "",
    val causeNames: List<String> = emptyList(),
)
