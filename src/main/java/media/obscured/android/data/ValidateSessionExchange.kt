/*
 * Sends one prepared request through the shared client and turns the reply into an
 * AuthenticatedSession or an exception, recording diagnostics on the way. The authenticationRoute
 * flag picks between two paths. Authentication calls get their own timeout, log response and
 * failure events, and clear the session when a successful body cannot be parsed. Protected calls
 * carrying an Authorization header renew the activity lease on success and clear the session on
 * 401. Any other non-success status ends in ApiException, built from the decoded error body.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.Response

/**
 * The three values are fixed at construction, and execute reads the shared state on api: the
 * first-request flag, the lease, the diagnostics and the session.
 */
internal class ValidateSessionExchange(
    private val authenticationRoute: Boolean,
    private val request: Request,
    private val api: AuthenticatedServerApi,
) {
    suspend fun execute(): AuthenticatedSession {
        // elapsedRealtime is monotonic, so every elapsedRequestMs value is measured from this
        // point and is unaffected by wall-clock changes.
        val started = SystemClock.elapsedRealtime()
        // compareAndSet lets only one exchange flip the shared flag from true to false, so at most
        // one request logs FirstProtectedRequest, even when exchanges run at once. The
        // short-circuit keeps authentication calls and calls without an Authorization header from
        // using up the flag.
        val protectedRequest =
            !authenticationRoute &&
                request.header("Authorization") != null &&
                api.firstProtectedRequestPending.compareAndSet(true, false)
        val call = api.client.newCall(request)
        if (authenticationRoute) {
            // Only this call's timeout changes; the client's other calls keep their own settings.
            call.timeout().timeout(
                api.authenticationTimeoutMillis,
                TimeUnit.MILLISECONDS,
            )
        }
        // Set inside the use block, so the IOException handler can tell a failure before any
        // response from one while reading the body.
        var responseReceived = false
        try {
            call.execute().use { response ->
                responseReceived = true
                val body = response.body
                // The body is read once into responseBytes, and every later decode and bodyLength
                // uses that array rather than the stream.
                val responseBytes = body?.byteStream().readBounded(256 * 1024)
                // error is non-null exactly when the status is not successful. A body that fails
                // to decode falls back to a default ErrorResponse, so the later code lookups still
                // work.
                val error = response.takeUnless(Response::isSuccessful)?.let {
                    runCatching {
                        responseJson.decodeFromString(
                            ErrorResponse.serializer(),
                            responseBytes.decodeToString(),
                        )
                    }.getOrDefault(ErrorResponse())
                }
                if (authenticationRoute) {
                    api.diagnostics.record(
                        category = "Authentication",
                        name = "Response",
                        details = mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "contentType" to response.header("Content-Type").orEmpty(),
                            "bodyLength" to responseBytes.size,
                            "code" to (error?.code ?: "success"),
                            "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                            "elapsedRequestMs" to
                                SystemClock.elapsedRealtime() - started,
                        ),
                    )
                }
                if (protectedRequest) {
                    api.diagnostics.record(
                        category = "Authentication",
                        name = "FirstProtectedRequest",
                        details = mapOf(
                            "path" to request.url.encodedPath,
                            "status" to response.code,
                            "code" to (error?.code ?: "success"),
                            "elapsedRequestMs" to
                                SystemClock.elapsedRealtime() - started,
                        ),
                    )
                }

                if (response.isSuccessful) {
                    // Only authenticated, non-authentication calls renew the lease, timed at
                    // completion rather than at start.
                    if (!authenticationRoute && request.header("Authorization") != null) {
                        api.sessionActivityLease.recordAuthenticatedActivity(
                            SystemClock.elapsedRealtime(),
                        )
                    }
                    // On a parse failure, protected calls rethrow the raw failure, while
                    // authentication calls log details first and then wrap the failure.
                    val session = runCatching {
                        responseJson.decodeFromString(
                            AuthenticatedSession.serializer(),
                            responseBytes.decodeToString(),
                        )
                    }.getOrElse { failure ->
                        if (!authenticationRoute) {
                            throw failure
                        }
                        api.diagnostics.record(
                            category = "Authentication",
                            name = "ResponseParseFailed",
                            details = safeResponseParseDetails(
                                error = failure,
                                body = responseBytes.decodeToString(),
                            ) + mapOf(
                                "responseReceived" to true,
                                "status" to response.code,
                                "bodyLength" to responseBytes.size,
                                "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                                "schemaVersion" to "auth-session-v1",
                                "clientVersion" to "0.38.1-poc42a",
                                "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                "serverVersion" to api.endpoint.productVersion,
                                "serverBuild" to api.endpoint.buildCommit,
                                "elapsedRequestMs" to
                                    SystemClock.elapsedRealtime() - started,
                            ),
                        )
                        // The session is cleared before the throw, so a login whose body could not
                        // be read leaves no stale session.
                        api.clearSession()
                        throw AuthenticationResponseParseException(failure)
                    }
                    return session
                }
                requireNotNull(error)
                // A 401 on an authentication call skips this branch and falls through to the
                // Failed event and ApiException, keeping bad credentials apart from an expired
                // session.
                if (response.code == 401 && !authenticationRoute) {
                    api.clearSession()
                    throw AuthenticationExpiredException()
                }
                if (authenticationRoute) {
                    // Maps server codes to reasons: for example "rate_limited" becomes
                    // RateLimited, and an unlisted code such as "forbidden" becomes
                    // RequestRejected.
                    api.diagnostics.record(
                        category = "Authentication",
                        name = "Failed",
                        details = mapOf(
                            "reason" to when (error.code) {
                                "invalid_credentials" -> "InvalidCredentials"
                                "rate_limited" -> "RateLimited"
                                "server_locked" -> "Locked"
                                "authentication_timeout" -> "TimedOut"
                                "server_unavailable", "session_unavailable" -> "Unavailable"
                                "invalid_request" -> "InvalidRequest"
                                else -> "RequestRejected"
                            },
                            "status" to response.code,
                            "code" to error.code,
                        ),
                    )
                }
                throw ApiException(
                    status = response.code,
                    code = error.code,
                    message = error.error,
                )
            }
        } catch (failure: IOException) {
            // Protected calls skip the logging and rethrow the IOException unchanged at the end.
            if (authenticationRoute) {
                val failureName = if (failure.isTimeoutFailure()) {
                    "TimedOut"
                } else {
                    "TransportFailed"
                }
                api.diagnostics.record(
                    category = "Authentication",
                    name = failureName,
                    details = mapOf(
                        "responseReceived" to responseReceived,
                        "errorCategory" to failure::class.java.simpleName,
                        "elapsedRequestMs" to
                            SystemClock.elapsedRealtime() - started,
                    ),
                )
                // Only timeouts become AuthenticationTimeoutException; transport failures are
                // logged and then rethrown as they are.
                if (failureName == "TimedOut") {
                    throw AuthenticationTimeoutException(failure)
                }
            }
            throw failure
        }
    }

}
