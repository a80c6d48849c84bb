/*
 * Serializable record of one folder: its parent link, two file counts, media IDs and a root flag.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class LogicalFolder(
    val id: String,
    val parentId: String = "",
    val name: String,
    val fileCount: Int,
    val directFileCount: Int,
    val mediaIds: List<String> = emptyList(),
    val root: Boolean = false,
)
