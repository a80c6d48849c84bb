/*
 * Runs one OkHttp call synchronously, reads the body into bytes once, and decodes it as a
 * SessionCreated on success or as an ErrorResponse otherwise. Authentication routes get a per-call
 * timeout and diagnostics records for the response, parse failures, rejections and transport
 * failures. Other routes clear the session and throw AuthenticationExpiredException on a 401. The
 * first authorized request after firstProtectedRequestPending is set is reported once. Successful
 * authorized calls on other routes renew sessionActivityLease.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Request

private suspend inline fun AuthenticatedServerApi.executeReconnectHeadsetJson(
    authenticationRoute: Boolean,
    request: Request,
): SessionCreated {
    val requestStartedElapsedMs = SystemClock.elapsedRealtime()
    // compareAndSet flips the shared flag to false so only one caller reports the first protected
    // request. Short-circuiting keeps authentication routes and requests without Authorization
    // from consuming the flag.
    val firstProtectedRequestScheduled =
        !authenticationRoute &&
            request.header("Authorization") != null &&
            firstProtectedRequestPending.compareAndSet(true, false)
    val call = client.newCall(request)
    if (authenticationRoute) {
        // Only authentication routes get this per-call timeout. Other calls keep the client's own
        // settings.
        call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // Set inside use, so an IOException raised while reading the body is reported with
    // responseReceived true. A failure before the response arrives leaves it false.
    var responseReceived = false
    try {
        return call.execute().use { response ->
            responseReceived = true
            // The body is read once, with 262144 passed as the bound. The same bytes then serve
            // the error decode, the session decode and the bodyLength values.
            val responseBytes = response.body?.byteStream().readBounded(262144)
            val error =
                if (response.isSuccessful) {
                    null
                } else {
                    // An undecodable error body falls back to a default ErrorResponse. This keeps
                    // error non-null for every unsuccessful status.
                    runCatching {
                        responseJson.decodeFromString(
                            ErrorResponse.serializer(),
                            responseBytes.decodeToString(),
                        )
                    }.getOrElse { ErrorResponse() }
                }
            if (authenticationRoute) {
                diagnostics.record(
                    category = "Authentication",
                    name = "Response",
                    details = mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "contentType" to response.header("Content-Type").orEmpty(),
                        "bodyLength" to responseBytes.size,
                        "code" to (error?.code ?: "success"),
                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedElapsedMs,
                    ),
                )
            }
            if (firstProtectedRequestScheduled) {
                diagnostics.record(
                    category = "Authentication",
                    name = "FirstProtectedRequest",
                    details = mapOf(
                        "path" to request.url.encodedPath,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedElapsedMs,
                    ),
                )
            }
            if (response.isSuccessful) {
                // Only requests that carry Authorization on non-authentication routes count as
                // authenticated activity.
                if (!authenticationRoute && request.header("Authorization") != null) {
                    sessionActivityLease.recordAuthenticatedActivity(
                        SystemClock.elapsedRealtime(),
                    )
                }
                return@use runCatching {
                    responseJson.decodeFromString(
                        SessionCreated.serializer(),
                        responseBytes.decodeToString(),
                    )
                }.getOrElse { exception ->
                    if (!authenticationRoute) throw exception
                    // Reached only on authentication routes, since other routes rethrow the parse
                    // exception unchanged. The session is cleared before the cause is wrapped.
                    diagnostics.record(
                        category = "Authentication",
                        name = "ResponseParseFailed",
                        details = safeResponseParseDetails(exception, responseBytes.decodeToString()) +
                            mapOf(
                                "responseReceived" to true,
                                "status" to response.code,
                                "bodyLength" to responseBytes.size,
                                "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                                "schemaVersion" to "auth-session-v1",
                                "clientVersion" to "0.38.1-poc42a",
                                "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                "serverVersion" to endpoint.productVersion,
                                "serverBuild" to endpoint.buildCommit,
                                "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedElapsedMs,
                            ),
                    )
                    clearSession()
                    throw AuthenticationResponseParseException(exception)
                }
            }
            // error is null only when the response is successful. The success branch has already
            // returned or thrown, so this cannot fail.
            val errorValue = requireNotNull(error)
            // A 401 from an authentication route skips this and ends as an ApiException. For
            // example, a 401 carrying invalid_credentials is recorded as InvalidCredentials and
            // then thrown.
            if (response.code == 401 && !authenticationRoute) {
                clearSession()
                throw AuthenticationExpiredException()
            }
            if (authenticationRoute) {
                // Server codes map to reason labels, and both unavailable codes share Unavailable.
                // Any code not listed becomes RequestRejected.
                diagnostics.record(
                    category = "Authentication",
                    name = "Failed",
                    details = mapOf(
                        "reason" to
                            when (errorValue.code) {
                                "invalid_credentials" -> "InvalidCredentials"
                                "rate_limited" -> "RateLimited"
                                "server_locked" -> "Locked"
                                "authentication_timeout" -> "TimedOut"
                                "server_unavailable" -> "Unavailable"
                                "session_unavailable" -> "Unavailable"
                                "invalid_request" -> "InvalidRequest"
                                else -> "RequestRejected"
                            },
                        "status" to response.code,
                        "code" to errorValue.code,
                    ),
                )
            }
            // Every remaining unsuccessful response ends here with the HTTP status and the decoded
            // code and message.
            throw ApiException(
                status = response.code,
                code = errorValue.code,
                message = errorValue.error,
            )
        }
    } catch (exception: IOException) {
        // Only IOException is caught, and only authentication routes record it.
        if (authenticationRoute) {
            val timedOut = exception.isTimeoutFailure()
            diagnostics.record(
                category = "Authentication",
                name = if (timedOut) "TimedOut" else "TransportFailed",
                details = mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to exception::class.java.simpleName,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedElapsedMs,
                ),
            )
            // Timeouts on authentication routes are wrapped. All other transport failures, and
            // every IOException on other routes, are rethrown unchanged below.
            if (timedOut) throw AuthenticationTimeoutException(exception)
        }
        throw exception
    }
}
