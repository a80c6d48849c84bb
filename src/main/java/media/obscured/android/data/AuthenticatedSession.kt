/*
 * Holds one decoded authenticated session: device identity, connection and trust flags, token and
 * library scope, with trust defaulting to false.
 */
package media.obscured.android.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AuthenticatedSession(
    val deviceId: String,
    val deviceName: String,
    val connected: Boolean,
    val trusted: Boolean = false,
    @SerialName("") val csrfToken: String = "",
    val libraryScope: LibraryScope,
)
