/*
 * Runs one HTTP call through the shared API object's client and turns the outcome into a decoded
 * SubtitleTrackList or an exception. Non-success bodies are decoded as error payloads to pick the
 * thrown exception. The request can be marked as the first protected request, which consumes a
 * shared one-shot flag. Authenticated successes refresh the session activity lease. On the
 * authentication route each outcome (response, parse failure, rejection, timeout, transport
 * failure) also records a diagnostics event, and a 401 or unparseable success clears the session.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Request

/**
 * Runs a bounded JSON request whose successful response decodes to [SubtitleTrackList],
 * recording authentication diagnostics along the way.
 */
internal class SubtitleTrackListRequest(
    val authenticationRoute: Boolean,
    val request: Request,
    val api: AuthenticatedServerApi,
) {
    /** Executes the bounded API request. */
    fun execute(): SubtitleTrackList {
        // The start time comes from elapsedRealtime, a monotonic clock, so every elapsedRequestMs
        // figure is unaffected by wall-clock changes.
        val startedElapsedMillis = SystemClock.elapsedRealtime()
        // The conditions short-circuit, so the shared flag is consumed only by a
        // non-authentication request carrying an Authorization header; compareAndSet lets just one
        // such request see true, even when several run at once.
        val firstProtectedRequest = !authenticationRoute &&
            request.header("Authorization") != null &&
            api.firstProtectedRequestPending.compareAndSet(true, false)
        // Only authentication-route calls get a per-call timeout override; other calls keep
        // whatever limits the shared client has.
        val call = api.client.newCall(request)
        if (authenticationRoute) {
            call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        // Set once a response arrives, so the IOException handler can report whether the failure
        // happened before a response or while reading it.
        var responseReceived = false
        try {
            call.execute().use { response ->
                responseReceived = true
                // A missing body is passed on as null and read as an empty payload.
                val body = response.body?.byteStream().readBounded(262144)
                // Error bodies that are not valid JSON fall back to a default ErrorResponse, so
                // every non-success path below has a non-null error to report.
                val error = if (response.isSuccessful) {
                    null
                } else {
                    runCatching {
                        responseJson.decodeFromString(ErrorResponse.serializer(), body.decodeToString())
                    }.getOrElse { ErrorResponse() }
                }
                // This event is recorded for every authentication-route response, successful or
                // not, before the outcome is decided.
                if (authenticationRoute) {
                    api.diagnostics.record(
                        category = "Authentication",
                        name = "Response",
                        details = mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "contentType" to (response.header("Content-Type") ?: ""),
                            "bodyLength" to body.size,
                            "code" to (error?.code ?: "success"),
                            "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedElapsedMillis),
                        ),
                    )
                }
                // Recorded at most once per flag reset, since only the request that won the
                // compareAndSet above reaches this branch.
                if (firstProtectedRequest) {
                    api.diagnostics.record(
                        category = "Authentication",
                        name = "FirstProtectedRequest",
                        details = mapOf(
                            "path" to request.url.encodedPath,
                            "status" to response.code,
                            "code" to (error?.code ?: "success"),
                            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedElapsedMillis),
                        ),
                    )
                }
                // The lease is refreshed before decoding, so an authenticated success counts as
                // activity even if its body then fails to parse.
                if (response.isSuccessful) {
                    if (!authenticationRoute && request.header("Authorization") != null) {
                        api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                    }
                    // Returning from inside use still closes the response before the value reaches
                    // the caller.
                    return runCatching {
                        responseJson.decodeFromString(
                            SubtitleTrackList.serializer(),
                            body.decodeToString(),
                        )
                    }.getOrElse { failure ->
                        if (!authenticationRoute) throw failure
                        api.diagnostics.record(
                            category = "Authentication",
                            name = "ResponseParseFailed",
                            details = safeResponseParseDetails(failure, body.decodeToString()) +
                                mapOf(
                                "responseReceived" to true,
                                "status" to response.code,
                                "bodyLength" to body.size,
                                "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                                "schemaVersion" to "auth-session-v1",
                                "clientVersion" to "0.38.1-poc42a",
                                "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                "serverVersion" to api.endpoint.productVersion,
                                "serverBuild" to api.endpoint.buildCommit,
                                "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedElapsedMillis),
                                ),
                        )
                        // The session is cleared before the wrapping exception is thrown, so no
                        // session remains after an unparseable authentication response.
                        api.clearSession()
                        throw AuthenticationResponseParseException(failure)
                    }
                }
                // A 401 ends the session only for ordinary requests; on the authentication route a
                // 401 falls through to ApiException with the server's error code.
                if (response.code == 401 && !authenticationRoute) {
                    api.clearSession()
                    throw AuthenticationExpiredException()
                }
                // Successful responses have already returned, so error was decoded above and this
                // check cannot fail.
                val requiredError = requireNotNull(error)
                // Error codes map to reasons, for example "rate_limited" gives "RateLimited" and
                // any unlisted code gives "RequestRejected".
                if (authenticationRoute) {
                    api.diagnostics.record(
                        category = "Authentication",
                        name = "Failed",
                        details = mapOf(
                            "reason" to when (requiredError.code) {
                                "invalid_credentials" -> "InvalidCredentials"
                                "invalid_request" -> "InvalidRequest"
                                "authentication_timeout" -> "TimedOut"
                                "rate_limited" -> "RateLimited"
                                "server_locked" -> "Locked"
                                "server_unavailable", "session_unavailable" -> "Unavailable"
                                else -> "RequestRejected"
                            },
                            "status" to response.code,
                            "code" to requiredError.code,
                        ),
                    )
                }
                // The status, error code and message from the decoded error body are passed on so
                // callers can tell rejection kinds apart.
                throw ApiException(
                    status = response.code,
                    code = requiredError.code,
                    message = requiredError.error,
                )
            }
        } catch (failure: IOException) {
            // Outside the authentication route an IOException is rethrown as is, without
            // diagnostics.
            if (authenticationRoute) {
                val timeout = failure.isTimeoutFailure()
                api.diagnostics.record(
                    category = "Authentication",
                    name = if (timeout) "TimedOut" else "TransportFailed",
                    details = mapOf(
                        "responseReceived" to responseReceived,
                        "errorCategory" to failure.javaClass.simpleName,
                        "elapsedRequestMs" to
                            (SystemClock.elapsedRealtime() - startedElapsedMillis),
                    ),
                )
                // Only authentication-route timeouts are wrapped; other transport failures on that
                // route are recorded and then rethrown unchanged below.
                if (timeout) throw AuthenticationTimeoutException(failure)
            }
            throw failure
        }
    }
}
