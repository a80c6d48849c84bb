/*
 * A serializable playlist record; items and both Unix-millisecond timestamps take defaults when
 * absent from the input.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class RemotePlaylist(
  val id: String,
  val name: String,
  val items: List<RemoteMedia> = emptyList(),
  val createdUnixMs: Long = 0,
  val updatedUnixMs: Long = 0,
)
