/*
 * Serializable list of RemotePlaylist items; a missing items field decodes as empty.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class RemotePlaylistCollection(
    val items: List<RemotePlaylist> = emptyList(),
)
