/*
 * Immutable holder for an access token, its expiry in seconds and its library scope.
 */
package media.obscured.android.data

data class ValidatedNativeSession(
    val accessToken: String,
    val expiresInSeconds: Int,
    val libraryScope: LibraryScope,
)
