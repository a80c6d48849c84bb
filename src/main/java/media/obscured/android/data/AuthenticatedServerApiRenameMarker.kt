/*
 * Sends one HTTP request synchronously through the API object's OkHttp client and turns the reply
 * into a MediaMarker or an exception. The body is read once with a size cap, then decoded as
 * either a marker or an ErrorResponse. An authentication-route flag gives the call its own timeout
 * and records diagnostics for responses, failures and transport errors. A flag shared on the API
 * object lets only the first authorized call outside that route log a FirstProtectedRequest event.
 * A 401 on other routes clears the session before it throws.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import okhttp3.Request

private suspend inline fun AuthenticatedServerApi.executeRenameMarker(
    authenticationRoute: Boolean,
    request: Request,
): MediaMarker {
    val startedAtMs = SystemClock.elapsedRealtime()
    // compareAndSet turns the shared flag off at most once, so only one call can claim it. Because
    // of short-circuit order, authentication calls and calls without an Authorization header never
    // consume the flag.
    val firstProtectedRequest = !authenticationRoute &&
        request.header("Authorization") != null &&
        firstProtectedRequestPending.compareAndSet(true, false)
    // This is set inside use once a response exists. The IOException handler can then tell a
    // failure before any reply apart from one that happens while the body is being read.
    var responseReceived = false
    try {
        val call = client.newCall(request)
        if (authenticationRoute) {
            // Only the authentication call gets a whole-call timeout; other calls keep the
            // client's settings.
            call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        call.execute().use { response ->
            responseReceived = true
            // The body is read once, up to 262144 bytes, and both the error decoder and the
            // success decoder reuse these same bytes.
            val responseBytes = response.body?.byteStream().readBounded(262144)
            val error = if (response.isSuccessful) {
                null
            } else {
                // If the error body is malformed or empty, a default ErrorResponse is used so the
                // HTTP failure still surfaces.
                runCatching {
                    responseJson.decodeFromString<ErrorResponse>(responseBytes.decodeToString())
                }
                    .getOrDefault(ErrorResponse())
            }
            if (authenticationRoute) {
                diagnostics.record(
                    "Authentication",
                    "Response",
                    mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "contentType" to response.header("Content-Type").orEmpty(),
                        "bodyLength" to responseBytes.size,
                        "code" to (error?.code ?: "success"),
                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAtMs,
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
                        "code" to (error?.code ?: "success"),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAtMs,
                    ),
                )
            }
            if (response.isSuccessful) {
                if (!authenticationRoute && request.header("Authorization") != null) {
                    // Each successful authorized call outside the authentication route refreshes
                    // the session lease with the current clock.
                    sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                }
                return runCatching {
                    responseJson.decodeFromString<MediaMarker>(responseBytes.decodeToString())
                }
                    .getOrElse { error ->
                        if (!authenticationRoute) throw error
                        val responseText = responseBytes.decodeToString()
                        diagnostics.record(
                            "Authentication",
                            "ResponseParseFailed",
                            safeResponseParseDetails(error, responseText) + mapOf(
                                "responseReceived" to true,
                                "status" to response.code,
                                "bodyLength" to responseBytes.size,
                                "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                                "schemaVersion" to "auth-session-v1",
                                "clientVersion" to "0.38.1-poc42a",
                                "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                "serverVersion" to endpoint.productVersion,
                                "serverBuild" to endpoint.buildCommit,
                                "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAtMs,
                            ),
                        )
                        clearSession()
                        throw AuthenticationResponseParseException(error)
                    }
            }
            // Reaching this point means the response was unsuccessful, so error was set in the
            // else branch.
            val failure = requireNotNull(error)
            // A 401 from the authentication route itself skips this branch. It is reported below
            // and then thrown as an ApiException.
            if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED && !authenticationRoute) {
                clearSession()
                throw AuthenticationExpiredException()
            }
            if (authenticationRoute) {
                diagnostics.record(
                    "Authentication",
                    "Failed",
                    mapOf(
                        "reason" to when (failure.code) {
                            "invalid_credentials" -> "InvalidCredentials"
                            "rate_limited" -> "RateLimited"
                            "authentication_timeout" -> "TimedOut"
                            "server_locked" -> "Locked"
                            "server_unavailable", "session_unavailable" -> "Unavailable"
                            "invalid_request" -> "InvalidRequest"
                            else -> "RequestRejected"
                        },
                        "status" to response.code,
                        "code" to failure.code,
                    ),
                )
            }
            // Every unsuccessful response that reaches here carries its status and the decoded
            // code and message.
            throw ApiException(response.code, failure.code, failure.error)
        }
    } catch (exception: IOException) {
        if (authenticationRoute) {
            // Only on the authentication route is a timeout wrapped in
            // AuthenticationTimeoutException. Other transport failures, and every IOException on
            // other routes, are rethrown as they are.
            val timeout = exception.isTimeoutFailure()
            diagnostics.record(
                "Authentication",
                if (timeout) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to exception::class.java.simpleName,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAtMs,
                ),
            )
            if (timeout) throw AuthenticationTimeoutException(exception)
        }
        throw exception
    }
}
