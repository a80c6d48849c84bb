/*
 * Holds one playback's identifier, stream URL, MIME type, media and subtitle tracks; by default it
 * is seekable, has no subtitles and uses delivery mode "direct".
 */
package media.obscured.android.data

data class ActivePlayback(
    val playbackId: String,
    val streamUrl: String,
    val mimeType: String,
    val media: RemoteMedia,
    val subtitles: List<ActiveSubtitleTrack> = emptyList(),
    val seekable: Boolean = true,
    val deliveryMode: String = "direct",
)
