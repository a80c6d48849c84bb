/*
 * Serializable named position in milliseconds within an asset; timestamps missing from decoded
 * input become zero.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaMarker(
    val id: String,
    val assetId: String,
    val name: String,
    val positionMs: Long,
    val createdUnixMs: Long = 0L,
    val updatedUnixMs: Long = 0L,
)
