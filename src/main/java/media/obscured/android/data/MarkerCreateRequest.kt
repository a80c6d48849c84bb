/*
 * Serializable marker-creation body: a millisecond position and a name defaulting to empty.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class MarkerCreateRequest(
    val positionMs: Long,
    val name: String = "",
)
