/*
 * Serializable session record; accessToken and trustCredential fall back to null when their keys
 * are missing, while the other fields must be present.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionCreated(
    val deviceId: String,
    val csrfToken: String,
    val expiresInSeconds: Int,
    val libraryScope: LibraryScope,
    val accessToken: String? = null,
    val trustCredential: String? = null,
)
