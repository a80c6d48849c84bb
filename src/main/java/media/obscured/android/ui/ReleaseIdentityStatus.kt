/*
 * Lists five release identity states, from not connected to unverified.
 */
package media.obscured.android.ui

enum class ReleaseIdentityStatus {
    NOT_CONNECTED,
    MATCH,
    VERSION_MISMATCH,
    BUILD_MISMATCH,
    UNVERIFIED,
}
