/*
 * IOException with a fixed timeout message, where the cause is optional and defaults to null.
 */
package media.obscured.android.data

import java.io.IOException

class AuthenticationTimeoutException(cause: Throwable? = null) : IOException(
    "Authentication timed out",
    cause,
)
