/*
 * Holds one server's address, key pin, fingerprints and reported build as an immutable value.
 */
package media.obscured.android.data

data class ServerEndpoint(
    val serverId: String,
    val friendlyName: String,
    val host: String,
    val port: Int,
    val baseUrl: String,
    val spkiPin: String,
    val identityFingerprint: String,
    val certificateFingerprint: String,
    val productVersion: String,
    val buildCommit: String = "unavailable",
    val runtimeMode: String = "unknown",
    val discoveryMethod: String,
)
