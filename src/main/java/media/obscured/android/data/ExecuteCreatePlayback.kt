/*
 * Sends one HTTP request through the client of an AuthenticatedServerApi and turns the response
 * into a PlaybackCreated or a thrown exception. A 2xx body is decoded as PlaybackCreated, while
 * any other status has its body decoded as ErrorResponse, falling back to a default ErrorResponse
 * when that decode fails. Authentication calls get their own timeout and record diagnostics at
 * each outcome. A failed decode of a successful authentication response, or a 401 on any other
 * call, runs clearSession before throwing. The shared firstProtectedRequestPending flag lets one
 * request report itself as the first protected request.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Request

internal suspend fun AuthenticatedServerApi.executeCreatePlayback(authenticationCall: Boolean, request: Request): PlaybackCreated {
    val startedElapsed = SystemClock.elapsedRealtime()
    // compareAndSet flips the shared flag from true to false, so only one concurrent caller whose
    // request carries an Authorization header sees true. It is evaluated last, so authentication
    // calls and requests without that header never consume it.
    val firstProtectedRequest =
        !authenticationCall && request.header("Authorization") != null &&
            firstProtectedRequestPending.compareAndSet(true, false)
    val call = client.newCall(request)
    if (authenticationCall) {
        // Only authentication calls get this whole-call timeout; every other call keeps the
        // client's own settings.
        call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // Set once a response arrives, so the IOException handler can report whether the failure
    // happened before or after the response.
    var responseReceived = false
    try {
        call.execute().use { response ->
            responseReceived = true
            // Reads at most 262,144 bytes into memory, so the same bytes can be decoded several
            // times below.
            val body = response.body?.byteStream().readBounded(262_144)
            val errorResponse =
                if (response.isSuccessful) {
                    null
                } else {
                    runCatching {
                        responseJson.decodeFromString<ErrorResponse>(body.decodeToString())
                    }.getOrDefault(ErrorResponse())
                }
            // Diagnostics use "success" as the code whenever the status is 2xx.
            val errorCode = errorResponse?.code ?: "success"
            if (authenticationCall) {
                diagnostics.record(
                    "Authentication",
                    "Response",
                    mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "contentType" to (response.header("Content-Type") ?: ""),
                        "bodyLength" to body.size,
                        "code" to errorCode,
                        "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                        "elapsedRequestMs" to
                            (SystemClock.elapsedRealtime() - startedElapsed),
                    ),
                )
            }
            if (firstProtectedRequest) {
                diagnostics.record(
                    "Authentication",
                    "FirstProtectedRequest",
                    mapOf(
                        "path" to request.url.encodedPath,
                        "status" to response.code,
                        "code" to errorCode,
                        "elapsedRequestMs" to
                            (SystemClock.elapsedRealtime() - startedElapsed),
                    ),
                )
            }
            if (response.isSuccessful) {
                if (!authenticationCall && request.header("Authorization") != null) {
                    // Only successful requests that carry an Authorization header refresh the
                    // session activity lease, stamped with elapsed realtime.
                    sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                }
                return runCatching {
                    responseJson.decodeFromString<PlaybackCreated>(body.decodeToString())
                }.getOrElse { exception ->
                    if (!authenticationCall) {
                        // For ordinary calls the decode exception propagates unchanged; only
                        // authentication calls record it and wrap it.
                        throw exception
                    }
                    diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(
                            exception,
                            body.decodeToString(),
                        ) +
                            mapOf(
                                "responseReceived" to true,
                                "status" to response.code,
                                "bodyLength" to body.size,
                                "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                                "schemaVersion" to
                                    "auth-session-v1",
                                "clientVersion" to
                                    "0.38.1-poc42a",
                                "clientBuild" to
                                    "73206d4cec1f0db3e9012338de3407599b6a818a",
                                "serverVersion" to
                                    endpoint.productVersion,
                                "serverBuild" to
                                    endpoint.buildCommit,
                                "elapsedRequestMs" to
                                    (SystemClock.elapsedRealtime() - startedElapsed),
                            ),
                    )
                    // clearSession runs before the wrapped exception is thrown, so a caller that
                    // catches it finds the session already cleared.
                    clearSession()
                    throw AuthenticationResponseParseException(exception)
                }
            }

            // This cannot fail, because errorResponse is null only when the status is successful,
            // and that branch always returns or throws.
            val error = requireNotNull(errorResponse)
            // A 401 on an authentication call skips this and ends in ApiException instead.
            if (response.code == 401 && !authenticationCall) {
                clearSession()
                throw AuthenticationExpiredException()
            }
            if (authenticationCall) {
                // For example, both "session_unavailable" and "server_unavailable" map to
                // "Unavailable", and any code not listed maps to "RequestRejected".
                val reason = when (error.code) {
                    "invalid_credentials" -> "InvalidCredentials"
                    "authentication_timeout" -> "TimedOut"
                    "invalid_request" -> "InvalidRequest"
                    "session_unavailable", "server_unavailable" -> "Unavailable"
                    "rate_limited" -> "RateLimited"
                    "server_locked" -> "Locked"
                    else -> "RequestRejected"
                }
                diagnostics.record(
                    "Authentication",
                    "Failed",
                    mapOf(
                        "reason" to reason,
                        "status" to response.code,
                        "code" to error.code,
                    ),
                )
            }
            // Every non-2xx response ends here for both kinds of call, after any diagnostics.
            throw ApiException(response.code, error.code, error.error)
        }
    } catch (exception: IOException) {
        if (authenticationCall) {
            val timedOut = exception.isTimeoutFailure()
            diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to exception::class.java.simpleName,
                    "elapsedRequestMs" to
                        (SystemClock.elapsedRealtime() - startedElapsed),
                ),
            )
            if (timedOut) {
                // Only timeouts on authentication calls are wrapped; other IOExceptions are
                // rethrown unchanged below.
                throw AuthenticationTimeoutException(exception)
            }
        }
        throw exception
    }
}
