/*
 * Serializable record of a server's identity, fingerprints, version bounds and capabilities;
 * sharedVaultStatus and tlsHelp take their defaults when absent.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicServer(
    val apiMajor: Int,
    val serverId: String,
    val friendlyName: String,
    val serverIdentityFingerprint: String,
    val currentCertificateFingerprint: String,
    val state: String,
    val productVersion: String,
    val minimumClientVersion: String,
    val capabilities: Capabilities,
    val sharedVaultStatus: SharedVaultStatus = SharedVaultStatus(),
    val tlsHelp: String = "",
)
