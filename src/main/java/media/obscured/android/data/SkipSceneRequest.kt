/*
 * Serializable start and end millisecond pair with a name, where enabled defaults to true if
 * omitted.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipSceneRequest(
    val startMs: Long,
    val endMs: Long,
    val name: String,
    val enabled: Boolean = true,
)
