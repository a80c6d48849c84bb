/*
 * Serializable bundle of markers, sessions and skip scenes; any list missing from the input
 * decodes as empty through its default.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SavedMoments(
  val markers: List<MediaMarker> = emptyList(),
  val sessions: List<SavedPlaybackSession> = emptyList(),
  val skipScenes: List<MediaSkipScene> = emptyList()
)
