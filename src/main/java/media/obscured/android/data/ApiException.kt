/*
 * Exception carrying an integer status and a string code along with the message passed to
 * Exception.
 */
package media.obscured.android.data

class ApiException(
    val status: Int,
    val code: String,
    message: String,
) : Exception(message)
