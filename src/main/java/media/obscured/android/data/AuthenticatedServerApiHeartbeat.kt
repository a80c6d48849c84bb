/*
 * Runs one OkHttp request synchronously and decodes a successful JSON body into a map from string
 * keys to booleans. Errors come back as exceptions. Every step shares state held by the receiver:
 * the one-shot firstProtectedRequestPending flag, the session activity lease, the diagnostics
 * recorder and clearSession. Authentication-route calls get their own call timeout and richer
 * diagnostics. They also get their own failure handling: parse failures clear the session and are
 * wrapped, and timeouts become AuthenticationTimeoutException. On other calls, a 401 clears the
 * session and raises AuthenticationExpiredException, and any other failing status becomes
 * ApiException.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal fun AuthenticatedServerApi.heartbeatExecute(
    authenticationRoute: Boolean,
    request: Request,
): Map<String, Boolean> {
    val started = SystemClock.elapsedRealtime()
    // The && chain short-circuits, so only a non-authentication request that carries an
    // Authorization header reaches compareAndSet. The swap succeeds at most once while the flag
    // stays false, so later protected requests are not marked first.
    val firstProtected = !authenticationRoute &&
        request.header("Authorization") != null &&
        firstProtectedRequestPending.compareAndSet(true, false)
    val call = client.newCall(request)
    if (authenticationRoute) {
        // Only authentication calls override the whole-call timeout; all other calls keep the
        // client's configured limits.
        call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // This is set inside use, so the IOException handler can report whether the failure came
    // before or after a response arrived.
    var responseReceived = false
    try {
        return call.execute().use { response ->
            responseReceived = true
            // The body is read into bytes once, and those same bytes feed the error decode, the
            // success parse and the bodyLength figures.
            val responseBody = response.body?.byteStream().readBounded(262144)
            val error = if (response.isSuccessful) {
                null
            } else {
                // An error body that cannot be decoded falls back to a default ErrorResponse, so a
                // failing status still ends in an exception carrying some code.
                runCatching {
                    responseJson.decodeFromString(
                        ErrorResponse.serializer(),
                        responseBody.decodeToString(),
                    )
                }.getOrElse { ErrorResponse() }
            }
            if (authenticationRoute) {
                diagnostics.record(
                    "Authentication",
                    "Response",
                    mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "contentType" to response.header("Content-Type").orEmpty(),
                        "bodyLength" to responseBody.size,
                        "code" to (error?.code ?: "success"),
                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                    ),
                )
            }
            if (firstProtected) {
                diagnostics.record(
                    "Authentication",
                    "FirstProtectedRequest",
                    mapOf(
                        "path" to request.url.encodedPath,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                    ),
                )
            }
            if (response.isSuccessful) {
                if (!authenticationRoute && request.header("Authorization") != null) {
                    // Activity is recorded only for successful calls made with credentials, using
                    // the monotonic clock.
                    sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                }
                val parsed = runCatching {
                    responseJson.decodeFromString<Map<String, Boolean>>(responseBody.decodeToString())
                }
                // A non-authentication caller gets the raw decoding exception. The authentication
                // route logs details, clears the session and throws a wrapped exception instead.
                parsed.getOrElse { exception ->
                    if (!authenticationRoute) throw exception
                    diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(exception, responseBody.decodeToString()) + mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "bodyLength" to responseBody.size,
                            "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                            "schemaVersion" to "auth-session-v1",
                            "clientVersion" to "0.38.1-poc42a",
                            "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                            "serverVersion" to endpoint.productVersion,
                            "serverBuild" to endpoint.buildCommit,
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                        ),
                    )
                    clearSession()
                    throw AuthenticationResponseParseException(exception)
                }
            } else {
                // error was computed whenever isSuccessful was false, so it is non-null on this
                // branch.
                requireNotNull(error)
                // A 401 on the authentication route skips this branch, records a Failed reason and
                // ends as ApiException.
                if (response.code == 401 && !authenticationRoute) {
                    clearSession()
                    throw AuthenticationExpiredException()
                }
                if (authenticationRoute) {
                    // Server codes map onto reasons. For example, "server_locked" becomes Locked,
                    // both unavailable codes become Unavailable, and any unlisted code becomes
                    // RequestRejected.
                    diagnostics.record(
                        "Authentication",
                        "Failed",
                        mapOf(
                            "reason" to when (error.code) {
                                "authentication_timeout" -> "TimedOut"
                                "invalid_credentials" -> "InvalidCredentials"
                                "invalid_request" -> "InvalidRequest"
                                "server_locked" -> "Locked"
                                "rate_limited" -> "RateLimited"
                                "server_unavailable", "session_unavailable" -> "Unavailable"
                                else -> "RequestRejected"
                            },
                            "status" to response.code,
                            "code" to error.code,
                        ),
                    )
                }
                val code = error.code
                throw ApiException(response.code, code, error.error)
            }
        }
    } catch (exception: IOException) {
        // Only IOExceptions are handled here. For non-authentication calls they skip the
        // diagnostics and are rethrown unchanged.
        if (authenticationRoute) {
            val timedOut = exception.isTimeoutFailure()
            val reason = if (timedOut) "TimedOut" else "TransportFailed"
            diagnostics.record(
                "Authentication",
                reason,
                mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to exception::class.java.simpleName,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                ),
            )
            // A timeout is rethrown wrapped in AuthenticationTimeoutException. Any other transport
            // failure reaches the final throw with its original type.
            if (timedOut) throw AuthenticationTimeoutException(exception)
        }
        throw exception
    }
}
