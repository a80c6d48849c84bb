/*
 * Assembles the diagnostics identity from fixed client build values plus fields of the optional
 * server endpoint, each null when no endpoint is given, and offers build-string helpers and a
 * copy-then-confirm runner.
 */
package media.obscured.android.ui

import media.obscured.android.data.ServerEndpoint

const val DIAGNOSTIC_SCHEMA_VERSION = 1

/** Android-side diagnostic identity, paired with the connected server's build details. */
internal fun currentDiagnosticsIdentity(
    endpoint: ServerEndpoint?,
    apiInstance: Int? = null,
): DiagnosticsIdentity = DiagnosticsIdentity(
    clientVersion = "0.38.1-poc42a",
    clientBuild = "73206d4cec1f0db3e9012338de3407599b6a818a",
    serverVersion = endpoint?.productVersion,
    serverBuild = endpoint?.buildCommit,
    serverId = endpoint?.serverId,
    serverRuntime = endpoint?.runtimeMode,
    apiInstance = apiInstance,
)

/**
 * Null or blank yields "unavailable"; otherwise the trimmed text cut to at most 12 characters.
 */
fun String?.shortBuildIdentity(): String =
    this?.trim()?.takeIf { it.isNotEmpty() }?.take(12) ?: "unavailable"

internal fun String?.authoritativeBuild(): Boolean {
    val normalized = this?.trim()?.lowercase().orEmpty()
    // Seven or more characters are required, yet "unavailable" still passes that length, so the
    // placeholder set check is needed too.
    return normalized.length >= 7 && normalized !in setOf("unavailable", "unknown", "development")
}

/** Runs copy, then confirm; reports failure if either throws. */
fun copyWithConfirmation(copy: () -> Unit, confirm: () -> Unit): Boolean = try {
    copy()
    confirm()
    true
} catch (e: RuntimeException) {
    false
}
