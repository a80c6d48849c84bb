package media.obscured.android.data

import kotlinx.serialization.Serializable

/** Request body carrying a new name. */
@Serializable
data class NameUpdateRequest(val name: String)
