/*
 * Pairs remote subtitle track metadata with its own content URL string.
 */
package media.obscured.android.data

data class ActiveSubtitleTrack(
    val metadata: RemoteSubtitleTrack,
    val contentUrl: String,
)
