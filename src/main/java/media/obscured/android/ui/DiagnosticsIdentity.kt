/*
 * Decides whether the connected server's release matches this client and writes the result out
 * twice: as short lines for the screen and as a key=value header for the exported log. status
 * checks in a fixed order, so a missing server version wins over everything, and a version
 * mismatch wins over any build check. Each problem state adds one notice line through
 * identityNotice, while NOT_CONNECTED and MATCH add none.
 */
package media.obscured.android.ui

internal data class DiagnosticsIdentity(
    val clientVersion: String,
    val clientBuild: String,
    val serverVersion: String? = null,
    val serverBuild: String? = null,
    val serverId: String? = null,
    val serverRuntime: String? = null,
    val apiInstance: Int? = null,
) {
    /**
     * Builds count only when authoritativeBuild holds for both, and they are compared ignoring
     * case. Equal versions whose builds cannot both be checked end as UNVERIFIED.
     */
    val status: ReleaseIdentityStatus
        get() = when {
            serverVersion == null -> ReleaseIdentityStatus.NOT_CONNECTED
            serverVersion != clientVersion -> ReleaseIdentityStatus.VERSION_MISMATCH
            clientBuild.authoritativeBuild() &&
                serverBuild.authoritativeBuild() &&
                !clientBuild.equals(serverBuild, ignoreCase = true) -> ReleaseIdentityStatus.BUILD_MISMATCH
            clientBuild.authoritativeBuild() &&
                serverBuild.authoritativeBuild() -> ReleaseIdentityStatus.MATCH
            else -> ReleaseIdentityStatus.UNVERIFIED
        }

    fun visibleLines(): List<String> = buildList {
        add("Client: $clientVersion · ${clientBuild.shortBuildIdentity()}")
        if (serverVersion == null) {
            add("Server: Not connected")
        } else {
            add("Server: $serverVersion · ${serverBuild.shortBuildIdentity()}")
            // A windows-service runtime adds a Background Server line with the same version and
            // build.
            if (serverRuntime == "windows-service") {
                add("Background Server: $serverVersion · ${serverBuild.shortBuildIdentity()}")
            }
        }
        identityNotice()?.let(::add)
    }

    fun exportHeader(): String = buildString {
        appendLine("Obscured Media client=$clientVersion")
        appendLine("clientBuild=$clientBuild")
        appendLine("Connected server=${serverVersion ?: "Not connected"}")
        if (serverVersion != null) {
            appendLine("serverBuild=${serverBuild ?: "unavailable"}")
            appendLine("serverId=${serverId ?: "unavailable"}")
            appendLine("serverRuntime=${serverRuntime ?: "unknown"}")
            if (serverRuntime == "windows-service") {
                appendLine("Background Server version=$serverVersion")
                appendLine("backgroundServerBuild=${serverBuild ?: "unavailable"}")
            }
        }
        // An instance id of 0 is not reported.
        apiInstance?.takeIf { it != 0 }?.let { appendLine("apiInstance=$it") }
        // The header's layout version is fixed at 1.
        appendLine("diagnosticSchemaVersion=1")
        appendLine("identityStatus=${status.name}")
    }

    private fun identityNotice(): String? = when (status) {
        ReleaseIdentityStatus.VERSION_MISMATCH ->
            "Release identity mismatch — client $clientVersion; server $serverVersion"
        ReleaseIdentityStatus.BUILD_MISMATCH ->
            "Release build mismatch — client ${clientBuild.shortBuildIdentity()}; server ${serverBuild.shortBuildIdentity()}"
        ReleaseIdentityStatus.UNVERIFIED ->
            "Release build identity could not be fully verified."
        ReleaseIdentityStatus.NOT_CONNECTED,
        ReleaseIdentityStatus.MATCH -> null
    }
}
