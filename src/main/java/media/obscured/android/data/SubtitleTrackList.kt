/*
 * Serializable wrapper around a RemoteSubtitleTrack list, where a missing items field decodes as
 * an empty list.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleTrackList(
    val items: List<RemoteSubtitleTrack> = emptyList(),
)
