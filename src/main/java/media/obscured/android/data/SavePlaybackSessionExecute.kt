/*
 * Runs one OkHttp request against the authenticated server and turns the reply into a
 * SavedPlaybackSession or a typed exception. The body is read once, capped at 262144 bytes, and
 * the same bytes feed the error decode, the session decode and the parse diagnostics.
 * Authentication routes get their own call timeout and diagnostics records for the response, a
 * parse failure, a rejection or a transport failure. On other routes, a 401 clears the session,
 * and a success sent with an Authorization header renews the activity lease.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Request

private suspend fun savePlaybackSessionExecute(
    authenticationRoute: Boolean,
    request: Request,
    api: AuthenticatedServerApi,
): SavedPlaybackSession {
    // The elapsed-realtime clock is monotonic, so every elapsedRequestMs value stays correct if
    // the wall clock changes mid-request.
    val startedAtMs = SystemClock.elapsedRealtime()
    val hasAuthorizationHeader = request.header("Authorization") != null
    // compareAndSet flips the shared flag only once, so just one request per api instance is
    // marked first. It is evaluated last, so authentication routes and requests without
    // credentials never use up the flag.
    val isFirstProtectedRequest = !authenticationRoute &&
        hasAuthorizationHeader &&
        api.firstProtectedRequestPending.compareAndSet(true, false)
    val call = api.client.newCall(request)
    if (authenticationRoute) {
        // An OkHttp call timeout covers the whole call, body reading included. Other routes keep
        // the client's own timeouts.
        call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // This is set inside use, so the IOException handler can tell a failure after the headers
    // arrived (for example, while reading the body) from one before.
    var responseReceived = false
    try {
        return call.execute().use { response ->
            responseReceived = true
            val responseBody = response.body
            val bytes = responseBody
                ?.byteStream()
                .readBounded(262144)
            val error = if (!response.isSuccessful) {
                // A body that does not decode as ErrorResponse falls back to a default instance,
                // so every non-success response has a non-null error, which the requireNotNull
                // below relies on.
                runCatching { responseJson.decodeFromString<ErrorResponse>(bytes.decodeToString()) }
                    .getOrDefault(ErrorResponse())
            } else {
                null
            }
            if (authenticationRoute) {
                api.diagnostics.record(
                    "Authentication",
                    "Response",
                    mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "contentType" to response.header("Content-Type").orEmpty(),
                        "bodyLength" to bytes.size,
                        "code" to (error?.code ?: "success"),
                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedAtMs),
                    ),
                )
            }
            if (isFirstProtectedRequest) {
                api.diagnostics.record(
                    "Authentication",
                    "FirstProtectedRequest",
                    mapOf(
                        "path" to request.url.encodedPath,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedAtMs),
                    ),
                )
            }
            if (response.isSuccessful) {
                if (!authenticationRoute && hasAuthorizationHeader) {
                    // The lease is renewed with the monotonic timestamp only when the request
                    // carried credentials and was not itself an authentication call.
                    api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                }
                // If decoding fails on an authentication route, the code records a diagnostic,
                // clears the session and throws AuthenticationResponseParseException. On any other
                // route, the original decode error propagates unchanged.
                return@use runCatching {
                    responseJson.decodeFromString<SavedPlaybackSession>(bytes.decodeToString())
                }.recoverCatching { error ->
                    if (authenticationRoute) {
                        api.diagnostics.record(
                            "Authentication",
                            "ResponseParseFailed",
                            safeResponseParseDetails(error, bytes.decodeToString()) +
                                mapOf(
                                    "responseReceived" to true,
                                    "status" to response.code,
                                    "bodyLength" to bytes.size,
                                    "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                                    "schemaVersion" to "auth-session-v1",
                                    "clientVersion" to "0.38.1-poc42a",
                                    "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                    "serverVersion" to api.endpoint.productVersion,
                                    "serverBuild" to api.endpoint.buildCommit,
                                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedAtMs),
                                ),
                        )
                        api.clearSession()
                        throw AuthenticationResponseParseException(error)
                    }
                    throw error
                }.getOrThrow()
            }
            requireNotNull(error)
            // A 401 on an authentication route does not clear the session here. It falls through
            // to the reason mapping, for example invalid_credentials becomes InvalidCredentials.
            if (response.code == 401 && !authenticationRoute) {
                api.clearSession()
                throw AuthenticationExpiredException()
            }
            if (authenticationRoute) {
                // Codes not listed map to RequestRejected. session_unavailable and
                // server_unavailable both report Unavailable.
                val reason = when (error.code) {
                    "invalid_credentials" -> "InvalidCredentials"
                    "session_unavailable" -> "Unavailable"
                    "server_locked" -> "Locked"
                    "rate_limited" -> "RateLimited"
                    "invalid_request" -> "InvalidRequest"
                    "authentication_timeout" -> "TimedOut"
                    "server_unavailable" -> "Unavailable"
                    else -> "RequestRejected"
                }
                api.diagnostics.record(
                    "Authentication",
                    "Failed",
                    mapOf(
                        "reason" to reason,
                        "status" to response.code,
                        "code" to error.code,
                    ),
                )
            }
            // Every non-success response that was not turned into an earlier exception ends here,
            // carrying the status, the error code and the message.
            throw ApiException(response.code, error.code, error.error)
        }
    } catch (error: IOException) {
        if (authenticationRoute) {
            // Only authentication-route timeouts become AuthenticationTimeoutException.
            // Authentication transport failures and every IOException from other routes are
            // rethrown unchanged.
            val timedOut = error.isTimeoutFailure()
            api.diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to error.javaClass.simpleName,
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
