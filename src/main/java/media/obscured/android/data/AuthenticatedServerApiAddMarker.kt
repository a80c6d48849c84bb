/*
 * Sends one add-marker request and decodes the reply as a MediaMarker. Authentication-route calls
 * get their own timeout and record diagnostics for the response, each failure reason, parse
 * failures and transport errors. The first protected request that carries an Authorization header
 * is also recorded. A 401 on a protected route clears the session and throws
 * AuthenticationExpiredException, and other error responses throw ApiException. Successful
 * authorized calls renew the session activity lease.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Request

private suspend fun AuthenticatedServerApi.addMarkerExecute(authenticationRoute: Boolean, request: Request): MediaMarker {
    val authStartedAt = SystemClock.elapsedRealtime()
    // compareAndSet flips the shared flag from true to false, so only one caller sees true even
    // when requests run at once; authentication calls and requests without Authorization never use
    // it up.
    val isFirstProtectedRequest = !authenticationRoute &&
        request.header("Authorization") != null &&
        firstProtectedRequestPending.compareAndSet(true, false)
    val call = client.newCall(request)
    // Only authentication calls get this whole-call timeout; other calls keep the client's own
    // limits.
    if (authenticationRoute) call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    // Set as soon as a response arrives, so the IOException handler can tell a failure while
    // reading the body from one that happened before any reply.
    var responseReceived = false
    try {
        call.execute().use { response ->
            responseReceived = true
            // The body is read once, with a size cap, and the same bytes serve error decoding,
            // diagnostics and the final parse.
            val body = response.body?.byteStream().readBounded(262144)
            val error = if (response.isSuccessful) {
                null
            } else {
                // An error body that doesn't decode becomes a default ErrorResponse, so error is
                // never null for a failed response.
                runCatching { responseJson.decodeFromString(ErrorResponse.serializer(), body.decodeToString()) }.getOrDefault(ErrorResponse())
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
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - authStartedAt),
                    ),
                )
            }
            if (isFirstProtectedRequest) {
                diagnostics.record(
                    "Authentication",
                    "FirstProtectedRequest",
                    mapOf(
                        "path" to request.url.encodedPath,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - authStartedAt),
                    ),
                )
            }
            if (!response.isSuccessful) {
                val err = requireNotNull(error)
                // A 401 on an authentication call skips this branch and goes through the
                // failure-reason mapping and ApiException instead.
                if (response.code == 401 && !authenticationRoute) {
                    clearSession()
                    throw AuthenticationExpiredException()
                }
                if (authenticationRoute) {
                    // Maps the server's error code to a diagnostic reason: "session_unavailable"
                    // gives "Unavailable", and any code not listed gives "RequestRejected".
                    val failureReason = when (err.code) {
                        "server_locked" -> "Locked"
                        "rate_limited" -> "RateLimited"
                        "authentication_timeout" -> "TimedOut"
                        "invalid_credentials" -> "InvalidCredentials"
                        "server_unavailable", "session_unavailable" -> "Unavailable"
                        "invalid_request" -> "InvalidRequest"
                        else -> "RequestRejected"
                    }
                    diagnostics.record("Authentication", "Failed", mapOf("reason" to failureReason, "status" to response.code, "code" to err.code))
                }
                throw ApiException(response.code, err.code, err.error)
            }
            if (!authenticationRoute && request.header("Authorization") != null) {
                sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            // A parse failure on a protected route is rethrown unchanged; on an authentication
            // route it is recorded, the session is cleared and the error is wrapped.
            return runCatching { responseJson.decodeFromString(MediaMarker.serializer(), body.decodeToString()) }.getOrElse { error ->
                if (!authenticationRoute) throw error
                diagnostics.record(
                    "Authentication",
                    "ResponseParseFailed",
                    safeResponseParseDetails(error, body.decodeToString()) + mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "bodyLength" to body.size,
                        "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                        "schemaVersion" to "auth-session-v1",
                        "clientVersion" to "0.38.1-poc42a",
                        "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                        "serverVersion" to endpoint.productVersion,
                        "serverBuild" to endpoint.buildCommit,
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - authStartedAt),
                    ),
                )
                clearSession()
                throw AuthenticationResponseParseException(error)
            }
        }
    } catch (error: IOException) {
        if (authenticationRoute) {
            val timedOut = error.isTimeoutFailure()
            diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to error.javaClass.simpleName,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - authStartedAt),
                ),
            )
            // Only timeouts on authentication calls are wrapped; every other transport error is
            // rethrown unchanged.
            if (timedOut) throw AuthenticationTimeoutException(error)
        }
        throw error
    }
}
