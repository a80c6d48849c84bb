/*
 * Holds a created playback's id, stream path and MIME type; seekable and deliveryMode fall back to
 * their defaults when absent from decoded input.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackCreated(
    val playbackId: String,
    val streamPath: String,
    val mimeType: String,
    val seekable: Boolean = true,
    val deliveryMode: String = "direct",
)
