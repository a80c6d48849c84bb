/*
 * Serializable request body that names the media item by its string mediaId.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackRequest(
    val mediaId: String
)
