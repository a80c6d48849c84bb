/*
 * Runs one HTTP request through the authenticated client and decodes a successful body as a map of
 * string keys to booleans. The body is read in full up to a bound before anything is decoded, so
 * error decoding, diagnostics and success decoding all work on the same bytes. Calls on the
 * authentication route get their own timeout and diagnostics, and the first protected request
 * after sign-in is recorded once. A successful authorized call refreshes the session activity
 * lease, while a 401 outside the authentication route clears the session.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.Request

/**
 * With authenticationRoute set, parse failures are recorded, the session is cleared and the
 * failure is wrapped; otherwise the raw decoding exception escapes to the caller.
 */
internal fun AuthenticatedServerApi.executeDeletePlaybackSession(
    request: Request,
    authenticationRoute: Boolean = false,
): Map<String, Boolean> {
    // Elapsed times use a monotonic clock, so changes to the wall clock do not skew them.
    val startedAt = SystemClock.elapsedRealtime()
    // Only the first authenticated request after sign-in is reported.
    val firstProtectedRequest =
        !authenticationRoute &&
            request.header("Authorization") != null &&
            firstProtectedRequestPending.compareAndSet(true, false)
    // Because the && chain short-circuits, the pending flag is consumed only by a request that is
    // off the authentication route and carries an Authorization header.
    val call = client.newCall(request)
    if (authenticationRoute) {
        // The call timeout covers the whole call, including reading the body; other routes keep
        // the client's own timeouts.
        call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // Set inside use before the body is read, so an IOException while reading reports true and one
    // from execute reports false.
    var responseReceived = false
    try {
        return call.execute().use { response ->
            responseReceived = true
            // Response bodies are read up to 256 KiB.
            val body = response.body?.byteStream().readBounded(262144)
            // Any non-success gets a non-null ErrorResponse, falling back to the default when the
            // body is not valid JSON; the requireNotNull below relies on this.
            val error =
                if (!response.isSuccessful) {
                    runCatching {
                        responseJson.decodeFromString(ErrorResponse.serializer(), body.decodeToString())
                    }.getOrDefault(ErrorResponse())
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
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                    ),
                )
            }
            // Recorded for both success and failure statuses.
            if (firstProtectedRequest) {
                diagnostics.record(
                    "Authentication",
                    "FirstProtectedRequest",
                    mapOf(
                        "path" to request.url.encodedPath,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                    ),
                )
            }
            if (response.isSuccessful) {
                // Only authorized calls off the authentication route count as session activity.
                if (!authenticationRoute && request.header("Authorization") != null) {
                    sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                }
                val decoded =
                    runCatching {
                        responseJson.decodeFromString(
                            MapSerializer(String.serializer(), Boolean.serializer()),
                            body.decodeToString(),
                        )
                    }
                // A decoding failure on a normal route is rethrown unchanged; only the
                // authentication route turns it into a recorded, session-clearing failure.
                decoded.exceptionOrNull()?.let { failure ->
                    if (!authenticationRoute) throw failure
                    diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(failure, body.decodeToString()) +
                            mapOf(
                                "responseReceived" to true,
                                "status" to response.code,
                                "bodyLength" to body.size,
                                "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                                "schemaVersion" to "auth-session-v1",
                                "clientVersion" to "0.38.1-poc42a",
                                "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                "serverVersion" to endpoint.productVersion,
                                "serverBuild" to endpoint.buildCommit,
                                "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                            ),
                    )
                    // The session is cleared before throwing, so no session set up by the failed
                    // authentication stays in place.
                    clearSession()
                    throw AuthenticationResponseParseException(failure)
                }
                return@use decoded.getOrThrow()
            }
            val failure = requireNotNull(error)
            // On the authentication route a 401 falls through to the reason mapping, so an
            // invalid_credentials body yields InvalidCredentials instead of an expired session.
            if (response.code == 401 && !authenticationRoute) {
                clearSession()
                throw AuthenticationExpiredException()
            }
            if (authenticationRoute) {
                // Several codes share one reason: server_unavailable and session_unavailable both
                // give Unavailable, and an unknown code such as the default ErrorResponse's gives
                // RequestRejected.
                val reason =
                    when (failure.code) {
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
                        "code" to failure.code,
                    ),
                )
            }
            throw ApiException(response.code, failure.code, failure.error)
        }
    } catch (e: IOException) {
        // Only the authentication route records transport failures; other routes rethrow without
        // diagnostics.
        if (authenticationRoute) {
            val timedOut = e.isTimeoutFailure()
            diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to e.javaClass.simpleName,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                ),
            )
            // A timeout gets its own exception type; every other IOException is rethrown as it is.
            if (timedOut) {
                throw AuthenticationTimeoutException(e)
            }
        }
        throw e
    }
}
