/*
 * Compares server identities and builds sanitised device names for this phone and for headsets;
 * both name builders cap names at 64 characters.
 */
package media.obscured.android.data

/** Two endpoints are the same server when id, SPKI pin and identity fingerprint all match. */
internal fun sameServerIdentity(expected: ServerEndpoint, observed: ServerEndpoint): Boolean =
    expected.serverId == observed.serverId &&
        expected.spkiPin == observed.spkiPin &&
        expected.identityFingerprint.equals(observed.identityFingerprint, ignoreCase = true)

/**
 * Non-permitted characters become spaces, runs of spaces collapse, and the name is trimmed, capped
 * and stripped of trailing symbols. A null model gives "Android", which falls back to "Android
 * phone".
 */
internal fun androidDeviceName(model: String?): String {
    val mapped = "Android ${model.orEmpty()}".map {
        if (it.isAsciiAlphaNumeric() || it == ' ' || it == '.' || it == '_' || it == '-') it else ' '
    }.joinToString("")
    val trimmed = Regex(" +")
        .replace(mapped, " ")
        .trim()
        .take(64)
        .trimEnd { !it.isAsciiAlphaNumeric() }
    return trimmed
        .takeIf { it != "Android" && Regex("""^[A-Za-z0-9][A-Za-z0-9 ._-]{0,62}[A-Za-z0-9]$|^[A-Za-z0-9]$""").matches(it) }
        ?: "Android phone"
}

/**
 * Model "Quest 3" gives "Android Quest 3" and then "Meta Quest 3". The fallback "Android phone"
 * becomes "Meta Quest phone".
 */
internal fun headsetDeviceName(model: String?): String {
    val base = androidDeviceName(model).removePrefix("Android ").trim()
    return Regex(" +")
        .replace(
            if (base.startsWith("Quest", ignoreCase = true)) "Meta $base" else "Meta Quest $base",
            " ",
        )
        .take(64)
        .trimEnd { !it.isAsciiAlphaNumeric() }
}

private fun Char.isAsciiAlphaNumeric(): Boolean =
    this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9'
