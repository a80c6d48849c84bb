package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * The server's error body, {"code": "...", "error": "..."}. The defaults stand in for a body that
 * is missing or not JSON, so a failed status still ends in an ApiException.
 */
@Serializable
data class ErrorResponse(
    val code: String = "request_failed",
    val error: String = "The server could not complete the request.",
)
