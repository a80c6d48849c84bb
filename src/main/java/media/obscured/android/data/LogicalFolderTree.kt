/*
 * Serializable folder list with a generation number; both default to empty or zero.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class LogicalFolderTree(
    val items: List<LogicalFolder> = emptyList(),
    val generation: Long = 0,
)
