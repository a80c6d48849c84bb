package media.obscured.android.data

/**
 * Masks secrets that can appear in free diagnostic text: bearer tokens, 64-character hex values
 * (access tokens, session secrets and trust credentials) and secret-looking key=value pairs.
 */
internal fun redactDiagnosticText(text: String): String = text
    .replace(BEARER, "Bearer [redacted]")
    .replace(SECRET_HEX, "[redacted]")
    .replace(SECRET_PAIR) { "${it.groupValues[1]}=[redacted]" }

private val BEARER = Regex("""(?i)bearer\s+[A-Za-z0-9._~+/=-]+""")
private val SECRET_HEX = Regex("""\b[0-9a-fA-F]{64}\b""")
private val SECRET_PAIR = Regex("""(?i)\b(password|token|secret|credential|pin)=[^\s&;,]+""")
