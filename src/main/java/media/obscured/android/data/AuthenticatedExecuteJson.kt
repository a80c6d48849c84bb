/*
 * Executes one OkHttp request and decodes a successful JSON body into a map of string keys to
 * booleans. Authentication routes get their own call timeout, detailed diagnostics, and wrapped
 * exceptions for parse failures and timeouts. Protected routes refresh the session activity lease
 * on success and clear the session on a 401. Any other error response becomes an ApiException
 * carrying the server's code and message.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.serialization.decodeFromString
import okhttp3.Request

/**
 * execute() blocks the calling thread, and nothing in this suspend function switches dispatchers,
 * so the caller decides which thread the network work runs on.
 */
internal suspend inline fun AuthenticatedServerApi.executeAuthenticatedJson(
    authenticationRoute: Boolean,
    request: Request
): Map<String, Boolean> {
    val requestStart = SystemClock.elapsedRealtime()
    // The compareAndSet flips the shared flag only once, so only the first authorized
    // non-authentication request logs FirstProtectedRequest. Because && short-circuits,
    // authentication routes and requests without Authorization never consume the flag.
    val firstProtectedRequest = !authenticationRoute && request.header("Authorization") != null &&
        firstProtectedRequestPending.compareAndSet(true, false)
    val call = client.newCall(request)
    // Only authentication routes override the call timeout; all other calls keep the client's
    // defaults.
    if (authenticationRoute) call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    // Lets the IOException handler tell a failure before any response apart from one while reading
    // the body.
    var responseReceived = false
    try {
        return call.execute().use { response ->
        responseReceived = true
        // Response bodies are capped at 256 KiB.
        val body = response.body?.byteStream().readBounded(262144)
        val error = if (response.isSuccessful) {
            null
        } else {
            // An unreadable error body still yields a default ErrorResponse, so a non-2xx response
            // is never handled as a success.
            runCatching { responseJson.decodeFromString<ErrorResponse>(body.decodeToString()) }.getOrElse { ErrorResponse() }
        }
        // Diagnostics see "success" for a 2xx response and otherwise the server's error code.
        val responseCode = error?.code ?: "success"
        if (authenticationRoute) {
            diagnostics.record("Authentication", "Response", mapOf(
                "responseReceived" to true,
                "status" to response.code,
                "contentType" to (response.header("Content-Type") ?: ""),
                "bodyLength" to body.size,
                "code" to responseCode,
                "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStart)
            ))
        }
        if (firstProtectedRequest) diagnostics.record("Authentication", "FirstProtectedRequest", mapOf(
            "path" to request.url.encodedPath,
            "status" to response.code,
            "code" to responseCode,
            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStart)
        ))
        if (error == null) {
            // Only authorized protected calls extend the activity lease; authentication routes and
            // anonymous requests do not.
            if (!authenticationRoute && request.header("Authorization") != null) {
                sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            val parsed = runCatching {
                responseJson.decodeFromString<Map<String, Boolean>>(body.decodeToString())
            }
            parsed.onFailure { cause ->
                if (!authenticationRoute) throw cause
                diagnostics.record("Authentication", "ResponseParseFailed", safeResponseParseDetails(cause, body.decodeToString()) + mapOf(
                    "responseReceived" to true,
                    "status" to response.code,
                    "bodyLength" to body.size,
                    "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                    "schemaVersion" to "auth-session-v1",
                    "clientVersion" to "0.38.1-poc42a",
                    "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                    "serverVersion" to endpoint.productVersion,
                    "serverBuild" to endpoint.buildCommit,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStart)
                ))
                clearSession()
                throw AuthenticationResponseParseException(cause)
            }
            return@use parsed.getOrThrow()
        }
        // A 401 outside authentication means the session expired, so the session is cleared before
        // throwing.
        if (response.code == 401 && !authenticationRoute) {
            clearSession()
            throw AuthenticationExpiredException()
        }
        // Maps the server's code to a reason, for example "session_unavailable" to "Unavailable"
        // and any unknown code to "RequestRejected".
        if (authenticationRoute) diagnostics.record("Authentication", "Failed", mapOf(
            "reason" to when (error.code) {
                "invalid_credentials" -> "InvalidCredentials"; "server_locked" -> "Locked"; "rate_limited" -> "RateLimited"
                "authentication_timeout" -> "TimedOut"; "server_unavailable" -> "Unavailable"; "session_unavailable" -> "Unavailable"; "invalid_request" -> "InvalidRequest"
                else -> "RequestRejected"
            },
            "status" to response.code,
            "code" to error.code
        ))
        throw ApiException(response.code, error.code, error.error)
        }
    } catch (exception: IOException) {
        // Only authentication routes log transport failures and turn timeouts into
        // AuthenticationTimeoutException. Every other IOException propagates unchanged.
        if (authenticationRoute) {
            val timedOut = exception.isTimeoutFailure()
            diagnostics.record("Authentication", if (timedOut) "TimedOut" else "TransportFailed", mapOf(
                "responseReceived" to responseReceived,
                "errorCategory" to exception.javaClass.simpleName,
                "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStart)
            ))
            if (timedOut) throw AuthenticationTimeoutException(exception)
        }
        throw exception
    }
}
