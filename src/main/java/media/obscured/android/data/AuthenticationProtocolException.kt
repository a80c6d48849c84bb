/*
 * Exception for a type mismatch at a named field, keeping the field path and both the expected and
 * actual type names.
 */
package media.obscured.android.data

class AuthenticationProtocolException(
    val fieldPath: String,
    val expectedType: String,
    val actualType: String,
    message: String,
) : Exception(message)
