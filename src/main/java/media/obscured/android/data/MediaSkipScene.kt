/*
 * Serializable named start-to-end millisecond range within an asset with an enabled flag;
 * timestamps missing from decoded input become zero.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaSkipScene(
    val id: String,
    val assetId: String,
    val name: String,
    val startMs: Long,
    val endMs: Long,
    val enabled: Boolean,
    val createdUnixMs: Long = 0L,
    val updatedUnixMs: Long = 0L,
)
