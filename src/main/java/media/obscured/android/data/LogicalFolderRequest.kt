/*
 * Sends one HTTP request on the API's client and returns the decoded logical folder tree, or
 * throws. The body is read once, with a size cap, and reused for error decoding, diagnostics and
 * success decoding. Authentication requests get their own call timeout and detailed diagnostics. A
 * shared flag makes only one authorized non-authentication request report as the first protected
 * request. A 401 on an authorized call, or an unparseable authentication response, clears the
 * session before the exception is thrown.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import okhttp3.Request

private suspend fun AuthenticatedServerApi.requestLogicalFolders(
    authenticationRequest: Boolean,
    request: Request,
) : LogicalFolderTree {
    // elapsedRealtime is monotonic, so every elapsedRequestMs stays correct even if the wall clock
    // changes mid-request.
    val start = SystemClock.elapsedRealtime()
    // Only the first authorized request is reported to diagnostics.
    val firstProtectedRequest =
        !authenticationRequest && request.header("Authorization") != null &&
            firstProtectedRequestPending.compareAndSet(true, false)
    // Because && short-circuits, compareAndSet in the check above runs only for a
    // non-authentication request that carries an Authorization header. Unauthorized requests
    // therefore never use up the single report.
    val call = client.newCall(request)
    if (authenticationRequest) {
        // This limit covers the whole call, including reading the body. Other requests keep the
        // client's default timeouts.
        call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // Lets the IOException handler tell a failure before any response from one that happens while
    // reading the body.
    var responseReceived = false
    try {
        call.execute().use { response ->
            responseReceived = true
            // The cap is 256 * 1024 = 262144 bytes.
            val body = response.body?.byteStream().readBounded(256 * 1024)
            val errorResponse = if (!response.isSuccessful) {
                // A malformed error body falls back to a default ErrorResponse, so a failed status
                // still ends in an ApiException rather than a parse error. errorResponse is
                // non-null exactly when the status is unsuccessful.
                runCatching {
                    responseJson.decodeFromString<ErrorResponse>(body.decodeToString())
                }.getOrElse { ErrorResponse() }
            } else {
                null
            }
            if (authenticationRequest) {
                diagnostics.record(
                    "Authentication",
                    "Response",
                    mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "contentType" to (response.header("Content-Type") ?: ""),
                        "bodyLength" to body.size,
                        "code" to (errorResponse?.code ?: "success"),
                        "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                        "elapsedRequestMs" to
                            (SystemClock.elapsedRealtime() - start),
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
                        "code" to (errorResponse?.code ?: "success"),
                        "elapsedRequestMs" to
                            (SystemClock.elapsedRealtime() - start),
                    ),
                )
            }
            if (response.isSuccessful) {
                // Activity is recorded before the body is decoded, so an authorized success counts
                // even if decoding then fails.
                if (!authenticationRequest && request.header("Authorization") != null) {
                    sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                }
            }
            if (response.isSuccessful) {
                return try {
                    responseJson.decodeFromString(body.decodeToString())
                } catch (exception: Throwable) {
                    // Decoding failures on ordinary requests propagate unchanged. Only
                    // authentication responses are logged, and only they clear the session and get
                    // wrapped.
                    if (!authenticationRequest) throw exception
                    diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(exception, body.decodeToString()) +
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
                                "elapsedRequestMs" to (SystemClock.elapsedRealtime() - start),
                            ),
                    )
                    // The session is cleared before the wrapping exception leaves this function.
                    clearSession()
                    throw AuthenticationResponseParseException(exception)
                }
            }
            if (errorResponse != null) {
                // A 401 on an ordinary request clears the session and raises
                // AuthenticationExpiredException. A 401 from the authentication request itself
                // falls through to ApiException with the server's code.
                if (response.code == 401 && !authenticationRequest) {
                    clearSession()
                    throw AuthenticationExpiredException()
                }
                if (authenticationRequest) {
                    // Maps the server code to a reason, for example "rate_limited" to
                    // "RateLimited". Both unavailability codes map to "Unavailable", and any
                    // unlisted code, including the default response's, maps to "RequestRejected".
                    diagnostics.record(
                        "Authentication",
                        "Failed",
                        mapOf(
                            "reason" to when (errorResponse.code) {
                                "invalid_credentials" -> "InvalidCredentials"
                                "invalid_request" -> "InvalidRequest"
                                "server_locked" -> "Locked"
                                "rate_limited" -> "RateLimited"
                                "session_unavailable" -> "Unavailable"
                                "server_unavailable" -> "Unavailable"
                                "authentication_timeout" -> "TimedOut"
                                else -> "RequestRejected"
                            },
                            "status" to response.code,
                            "code" to errorResponse.code,
                        ),
                    )
                }
                throw ApiException(
                    status = response.code,
                    code = errorResponse.code,
                    message = errorResponse.error,
                )
            } else {
                throw IllegalArgumentException("Required value was null.")
            }
        }
    } catch (exception: IOException) {
        if (authenticationRequest) {
            // When isTimeoutFailure reports true, an authentication request is logged as TimedOut
            // and rethrown as AuthenticationTimeoutException; otherwise it is logged as
            // TransportFailed.
            val timeout = exception.isTimeoutFailure()
            diagnostics.record(
                "Authentication",
                if (timeout) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to exception::class.java.simpleName,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - start),
                ),
            )
            if (timeout) throw AuthenticationTimeoutException(exception)
        }
        // Any IOException from an ordinary request, and any non-timeout IOException from an
        // authentication request, is rethrown unchanged.
        throw exception
    }
}
