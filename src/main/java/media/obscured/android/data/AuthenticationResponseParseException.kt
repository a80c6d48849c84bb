/*
 * Wraps any underlying failure under one fixed message about an unreadable authentication
 * response.
 */
package media.obscured.android.data

class AuthenticationResponseParseException(cause: Throwable) : Exception(
    "The server returned an unreadable authentication response.",
    cause,
)
