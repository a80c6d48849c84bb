/*
 * Serializable payload naming a playback position, with A and B positions each paired with a
 * presence flag.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SavePlaybackSessionRequest(
  val name: String,
  val positionMs: Long,
  val hasA: Boolean,
  val aPositionMs: Long,
  val hasB: Boolean,
  val bPositionMs: Long,
  val repeatEnabled: Boolean,
  val customPlayback: Boolean
)
