/*
 * Serializable subtitle track record: id, label and format must be present, and any omitted field
 * takes its listed default.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteSubtitleTrack(
    val id: String,
    val label: String,
    val language: String = "",
    val format: String,
    val servedFormat: String = "vtt",
    val forced: Boolean = false,
    val default: Boolean = false,
    val available: Boolean = false,
)
