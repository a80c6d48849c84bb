/*
 * Runs one OkHttp request synchronously for an AuthenticatedServerApi and turns a successful JSON
 * body into a RemotePlaylistCollection, throwing typed exceptions otherwise. Control goes from
 * timing and flag checks, through reading the body once, to decoding an error for non-2xx replies,
 * recording diagnostics, and finally returning or throwing. It shares state with the API object:
 * the one-shot firstProtectedRequestPending flag, the session activity lease, and the session,
 * which is cleared on a 401 or on an unreadable authentication reply.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import okhttp3.Request

/**
 * authenticationRoute selects the login-style path: a call timeout, detailed diagnostics, and
 * wrapping of parse and timeout failures. When it is false, non-IOException failures propagate
 * unchanged.
 */
private suspend inline fun AuthenticatedServerApi.executeJsonPlaylists(
    authenticationRoute: Boolean,
    request: Request,
): RemotePlaylistCollection {
    // Elapsed realtime is monotonic, so the elapsedRequestMs values stay valid even if the wall
    // clock changes mid-request.
    val startElapsedMs = SystemClock.elapsedRealtime()
    // Only the first protected request is reported to diagnostics.
    val startedProtectedRequest = !authenticationRoute &&
        request.header("Authorization") != null &&
        firstProtectedRequestPending.compareAndSet(true, false)
    // The call is built before any timeout is set because OkHttp's call timeout is configured per
    // call and covers the whole exchange, body read included.
    val call = client.newCall(request)
    if (authenticationRoute) call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    // Set only once headers arrive, so the IOException handler can tell a failure before any
    // response from one during the body read.
    var responseReceived = false
    try {
        return call.execute().use { response ->
            responseReceived = true
            // The body is read once into bytes, which are then reused for error decoding,
            // bodyLength and playlist decoding, since the stream cannot be read twice.
            val body = response.body?.byteStream().readBounded(262144)
            // Any unsuccessful reply yields a non-null error, because a missing or malformed error
            // body falls back to a default ErrorResponse.
            val error = if (!response.isSuccessful) {
                runCatching { responseJson.decodeFromString<ErrorResponse>(body.decodeToString()) }.getOrElse { ErrorResponse() }
            } else {
                null
            }
            if (authenticationRoute) {
                diagnostics.record(
                    "Authentication",
                    "Response",
                    mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "contentType" to (response.header("Content-Type") ?: ""),
                        "bodyLength" to body.size,
                        "code" to (error?.code ?: "success"),
                        "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startElapsedMs),
                    ),
                )
            }
            // startedProtectedRequest is true for at most one request across all callers, because
            // compareAndSet flips the shared flag only once.
            if (startedProtectedRequest) {
                diagnostics.record(
                    "Authentication",
                    "FirstProtectedRequest",
                    mapOf(
                        "path" to request.url.encodedPath,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startElapsedMs),
                    ),
                )
            }
            if (response.isSuccessful) {
                // Only successful non-authentication requests that carry an Authorization header
                // extend the session lease.
                if (!authenticationRoute && request.header("Authorization") != null) {
                    sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                }
                val decoded = runCatching {
                    responseJson.decodeFromString<RemotePlaylistCollection>(body.decodeToString())
                }
                // On ordinary routes a decode failure propagates as is. On the authentication
                // route it is logged with build details, the session is cleared, and it is
                // rethrown as AuthenticationResponseParseException.
                decoded.exceptionOrNull()?.let { cause ->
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
                            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startElapsedMs),
                        ),
                    )
                    clearSession()
                    throw AuthenticationResponseParseException(cause)
                }
                return@use decoded.getOrThrow()
            }
            if (error != null) {
                // A 401 on a protected route means the session is no longer accepted, so it is
                // cleared before AuthenticationExpiredException is raised.
                if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED && !authenticationRoute) {
                    clearSession()
                    throw AuthenticationExpiredException()
                }
                if (authenticationRoute) {
                    // Server codes map to diagnostic reasons; both unavailable codes become
                    // Unavailable, and any unknown code becomes RequestRejected.
                    diagnostics.record(
                        "Authentication",
                        "Failed",
                        mapOf(
                            "reason" to when (error.code) {
                                "invalid_credentials" -> "InvalidCredentials"
                                "server_locked" -> "Locked"
                                "rate_limited" -> "RateLimited"
                                "invalid_request" -> "InvalidRequest"
                                "authentication_timeout" -> "TimedOut"
                                "server_unavailable" -> "Unavailable"
                                "session_unavailable" -> "Unavailable"
                                else -> "RequestRejected"
                            },
                            "status" to response.code,
                            "code" to error.code,
                        ),
                    )
                }
                throw ApiException(response.code, error.code, error.error)
            } else {
                throw IllegalArgumentException("Required value was null.")
            }
        }
    } catch (cause: IOException) {
        if (authenticationRoute) {
            // A timeout is logged as TimedOut and rethrown as AuthenticationTimeoutException.
            // Other transport errors are logged as TransportFailed and rethrown unchanged, and
            // non-authentication routes skip logging entirely.
            val timedOut = cause.isTimeoutFailure()
            diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to cause.javaClass.simpleName,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startElapsedMs),
                ),
            )
            if (timedOut) throw AuthenticationTimeoutException(cause)
        }
        throw cause
    }
}
