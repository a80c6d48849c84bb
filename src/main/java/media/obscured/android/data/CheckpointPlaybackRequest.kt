/*
 * Runs one blocking HTTP call on the API's shared client for a playback checkpoint, reads the
 * response body once, and either decodes a checkpoint or turns the outcome into a typed exception.
 * The authentication-route flag shortens the call timeout and sends the response, parse failure,
 * mapped error reason and transport failure to the shared diagnostics sink. Along the way it
 * touches shared state on the API object: the one-shot first-protected-request flag, the session
 * activity lease, and the session itself.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Request

/**
 * Executes [request] and decodes a [PlaybackCheckpoint]. When [authenticationRoute] is set,
 * the response, parse and transport outcomes are recorded in the authentication diagnostics.
 */
private suspend fun AuthenticatedServerApi.checkpointPlaybackRequest(
    authenticationRoute: Boolean,
    request: Request,
): PlaybackCheckpoint {
    val startedAtMs = SystemClock.elapsedRealtime()
    // The short-circuit keeps auth-route and unauthorized calls from consuming the flag, and
    // compareAndSet lets only one authorized ordinary request, the first to arrive, log the
    // FirstProtectedRequest event.
    val callFirstProtectedRequest = !authenticationRoute &&
        request.header("Authorization") != null &&
        firstProtectedRequestPending.compareAndSet(true, false)
    val call = client.newCall(request)
    if (authenticationRoute) {
        // The tighter timeout applies only to authentication calls; every other request keeps the
        // client's default timeouts.
        call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // This is set as soon as the response arrives, so an IOException thrown later, such as while
    // reading the body, is reported with responseReceived true.
    var transportResponseReceived = false
    return try {
        call.execute().use { response ->
            transportResponseReceived = true
            // The body bytes are read once here and reused by every decode and size field below,
            // so the stream is never read twice.
            val body = response.body?.byteStream().readBounded(262144)
            val parsedError = if (!response.isSuccessful) {
                // A malformed or non-JSON error body falls back to a default ErrorResponse, so
                // parsedError is non-null for every unsuccessful status, which the requireNotNull
                // below relies on.
                runCatching { responseJson.decodeFromString(ErrorResponse.serializer(), body.decodeToString()) }
                    .getOrElse { ErrorResponse() }
            } else {
                null
            }
            if (authenticationRoute) {
                val errorCode = parsedError?.code
                diagnostics.record(
                    "Authentication",
                    "Response",
                    mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "contentType" to (response.header("Content-Type") ?: ""),
                        "bodyLength" to body.size,
                        "code" to (errorCode ?: "success"),
                        "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                        "elapsedRequestMs" to
                            (SystemClock.elapsedRealtime() - startedAtMs),
                    ),
                )
            }
            if (callFirstProtectedRequest) {
                val errorCode = parsedError?.code
                diagnostics.record(
                    "Authentication",
                    "FirstProtectedRequest",
                    mapOf(
                        "path" to request.url.encodedPath,
                        "status" to response.code,
                        "code" to (errorCode ?: "success"),
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedAtMs),
                    ),
                )
            }
            if (response.isSuccessful) {
                // Only successful, authorized, non-auth requests renew the session lease, stamped
                // with the monotonic clock.
                if (!authenticationRoute && request.header("Authorization") != null) {
                    sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                }
                return@use runCatching {
                    responseJson.decodeFromString(PlaybackCheckpoint.serializer(), body.decodeToString())
                }.onFailure { cause ->
                    if (!authenticationRoute) throw cause
                    diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(cause, body.decodeToString()) + mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "bodyLength" to body.size,
                            "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                            "schemaVersion" to "auth-session-v1",
                            "clientVersion" to "0.38.1-poc42a",
                            "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                            "serverVersion" to endpoint.productVersion,
                            "serverBuild" to endpoint.buildCommit,
                            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedAtMs),
                        ),
                    )
                    clearSession()
                    throw AuthenticationResponseParseException(cause)
                }.getOrThrow()
            }
            val parsedErrorSafe = requireNotNull(parsedError)
            // A 401 on an ordinary request is treated as an expired session. The session is
            // cleared before throwing so that later calls do not reuse it. A 401 on the auth route
            // skips this and falls through to the ApiException below.
            if (response.code == 401 && !authenticationRoute) {
                clearSession()
                throw AuthenticationExpiredException()
            }
            val errorCode = parsedErrorSafe.code
            if (authenticationRoute) {
                // Maps the server code to a diagnostic reason. For example, "server_locked"
                // becomes "Locked", both "server_unavailable" and "session_unavailable" become
                // "Unavailable", and any unlisted code becomes "RequestRejected".
                val reason = when (errorCode) {
                    "rate_limited" -> "RateLimited"
                    "authentication_timeout" -> "TimedOut"
                    "server_unavailable" -> "Unavailable"
                    "invalid_credentials" -> "InvalidCredentials"
                    "server_locked" -> "Locked"
                    "session_unavailable" -> "Unavailable"
                    "invalid_request" -> "InvalidRequest"
                    else -> "RequestRejected"
                }
                diagnostics.record(
                    "Authentication",
                    "Failed",
                    mapOf(
                        "reason" to reason,
                        "status" to response.code,
                        "code" to errorCode,
                    ),
                )
            }
            // Reached for every unsuccessful response not handled above, carrying the status, the
            // error code and the parsed error field.
            throw ApiException(response.code, errorCode, parsedErrorSafe.error)
        }
    } catch (error: IOException) {
        if (authenticationRoute) {
            // Only auth-route timeouts are converted into AuthenticationTimeoutException. Other
            // auth-route transport failures, and every IOException on ordinary requests, are
            // rethrown unchanged.
            val timedOut = error.isTimeoutFailure()
            diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to transportResponseReceived,
                    "errorCategory" to error::class.java.simpleName,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedAtMs),
                ),
            )
            if (timedOut) {
                throw AuthenticationTimeoutException(error)
            }
        }
        throw error
    }
}
