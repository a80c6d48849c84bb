/*
 * Sends one HTTP request through the AuthenticatedServerApi client and turns the response into
 * SavedMoments or a thrown exception. It shares the receiver's firstProtectedRequestPending flag,
 * session activity lease and diagnostics with other calls. Control runs in this order: an optional
 * timeout for authentication routes, one bounded body read, error decoding, diagnostics, and then
 * either success decoding or mapping to an exception. An IOException is recorded on authentication
 * routes and rethrown, and a timeout there is wrapped. The session is cleared for a 401 on a
 * normal route and for an undecodable success body on an authentication route.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend fun AuthenticatedServerApi.savedMomentsRequest(
    authenticationRoute: Boolean,
    request: Request,
): SavedMoments {
    val startedElapsed = SystemClock.elapsedRealtime()
    // compareAndSet flips the shared flag from true to false atomically, so only one request, even
    // among concurrent callers, is marked as first. The flag is checked last, so authentication
    // routes and requests without an Authorization header never consume it.
    val firstProtectedRequest = !authenticationRoute &&
        request.header("Authorization") != null &&
        firstProtectedRequestPending.compareAndSet(true, false)
    val call = client.newCall(request)
    if (authenticationRoute) {
        // Only authentication routes get a whole-call limit of authenticationTimeoutMillis. Other
        // routes keep the client's own timeouts.
        call.timeout().timeout(
            authenticationTimeoutMillis,
            TimeUnit.MILLISECONDS,
        )
    }
    // This becomes true once execute returns. Transport-failure diagnostics use it to tell a
    // failure before any response from one during the body read.
    var responseReceived = false
    return try {
        call.execute().use { response ->
            responseReceived = true
            // The body is read once into bytes, capped at 256 * 1024 = 262144. Both error decoding
            // and success decoding reuse these bytes.
            val body = response.body?.byteStream().readBounded(256 * 1024)
            // For a non-2xx status, a body that cannot be decoded falls back to a default
            // ErrorResponse instead of throwing. So error is non-null for every failure and null
            // for success, which the diagnostics record as "success".
            val error = if (response.isSuccessful) null else runCatching {
                responseJson.decodeFromString<ErrorResponse>(body.decodeToString())
            }.getOrDefault(ErrorResponse())
            if (authenticationRoute) {
                diagnostics.record(
                    category = "Authentication",
                    name = "Response",
                    details = mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "contentType" to response.header("Content-Type").orEmpty(),
                        "bodyLength" to body.size,
                        "code" to (error?.code ?: "success"),
                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                        "elapsedRequestMs" to (
                            SystemClock.elapsedRealtime() - startedElapsed
                            ),
                    ),
                )
            }
            if (firstProtectedRequest) {
                diagnostics.record(
                    category = "Authentication",
                    name = "FirstProtectedRequest",
                    details = mapOf(
                        "path" to request.url.encodedPath,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "elapsedRequestMs" to (
                            SystemClock.elapsedRealtime() - startedElapsed
                            ),
                    ),
                )
            }
            if (response.isSuccessful) {
                // Only a successful request on a normal route that carries an Authorization header
                // refreshes the session lease with the current elapsed time.
                if (!authenticationRoute &&
                    request.header("Authorization") != null
                ) {
                    sessionActivityLease.recordAuthenticatedActivity(
                        SystemClock.elapsedRealtime(),
                    )
                }
                val decoded = runCatching {
                    responseJson.decodeFromString<SavedMoments>(body.decodeToString())
                }
                decoded.exceptionOrNull()?.let { parseFailure ->
                    if (!authenticationRoute) throw parseFailure
                    diagnostics.record(
                        category = "Authentication",
                        name = "ResponseParseFailed",
                        details = safeResponseParseDetails(
                            error = parseFailure,
                            body = body.decodeToString(),
                        ) + mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "bodyLength" to body.size,
                            "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                            "schemaVersion" to "auth-session-v1",
                            "clientVersion" to "0.38.1-poc42a",
                            "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                            "serverVersion" to endpoint.productVersion,
                            "serverBuild" to endpoint.buildCommit,
                            "elapsedRequestMs" to (
                                SystemClock.elapsedRealtime() - startedElapsed
                                ),
                        ),
                    )
                    // Discard the local session before surfacing an unmappable response.
                    clearSession()
                    throw AuthenticationResponseParseException(parseFailure)
                }
                decoded.getOrThrow()
            } else {
                // This cannot fail, because error was set for every unsuccessful response above.
                val active = requireNotNull(error)
                // On an authentication route a 401 does not clear the session. It is recorded and
                // ends as an ApiException instead.
                if (response.code == 401 && !authenticationRoute) {
                    clearSession()
                    throw AuthenticationExpiredException()
                }
                if (authenticationRoute) {
                    // For example, the code "server_locked" gives "Locked", while an unknown code
                    // gives "RequestRejected".
                    val reason = when (active.code) {
                        "invalid_credentials" -> "InvalidCredentials"
                        "invalid_request" -> "InvalidRequest"
                        "authentication_timeout" -> "TimedOut"
                        "rate_limited" -> "RateLimited"
                        "server_locked" -> "Locked"
                        "server_unavailable", "session_unavailable" -> "Unavailable"
                        else -> "RequestRejected"
                    }
                    diagnostics.record(
                        category = "Authentication",
                        name = "Failed",
                        details = mapOf(
                            "reason" to reason,
                            "status" to response.code,
                            "code" to active.code,
                        ),
                    )
                }
                throw ApiException(
                    response.code,
                    active.code,
                    active.error,
                )
            }
        }
    } catch (throwable: IOException) {
        if (authenticationRoute) {
            // This result picks the event name and decides whether the failure is wrapped as
            // AuthenticationTimeoutException.
            val timedOut = throwable.isTimeoutFailure()
            diagnostics.record(
                category = "Authentication",
                name = if (timedOut) "TimedOut" else "TransportFailed",
                details = mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to throwable::class.java.simpleName,
                    "elapsedRequestMs" to (
                        SystemClock.elapsedRealtime() - startedElapsed
                        ),
                ),
            )
            if (timedOut) throw AuthenticationTimeoutException(throwable)
        }
        // Whatever was caught and not wrapped above is rethrown unchanged, including every
        // IOException on normal routes.
        throw throwable
    }
}
