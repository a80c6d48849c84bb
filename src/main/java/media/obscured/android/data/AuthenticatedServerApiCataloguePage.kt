/*
 * Executes one server request on the IO dispatcher and turns the response into a CataloguePage or
 * an exception, recording diagnostics along the way. It relies on state held by
 * AuthenticatedServerApi: the HTTP client, the JSON decoder, the diagnostics sink, a shared
 * first-request flag, the session activity lease and clearSession. The path runs from the call
 * through a bounded body read and optional error decoding, then to diagnostics and finally to a
 * decoded page or a thrown exception. Authentication requests get their own timeout, richer
 * diagnostics, and dedicated exceptions for timeouts and unreadable responses.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request

/**
 * When authenticationRoute is false, a successful request carrying an Authorization header extends
 * the session lease, and a 401 clears the session.
 */
private suspend fun AuthenticatedServerApi.executeCataloguePageJson(
    authenticationRoute: Boolean,
    request: Request,
): CataloguePage = withContext(Dispatchers.IO) {
    // elapsedRealtime is monotonic, so every elapsedRequestMs value stays correct even if the wall
    // clock changes mid-request.
    val requestStartedMs = SystemClock.elapsedRealtime()
    // Only the first protected request is reported to diagnostics.
    val firstProtectedRequest =
        !authenticationRoute && request.header("Authorization") != null && firstProtectedRequestPending.compareAndSet(true, false)
    val call = client.newCall(request)
    if (authenticationRoute) {
        // This overrides the whole-call timeout for this call only; other requests keep the
        // client's default.
        call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // This is set inside the response block, so the IOException handler can tell a failure before
    // any response apart from one raised while reading the body.
    var responseReceived = false
    try {
        call.execute().use { response ->
            responseReceived = true
            // At most 262,144 bytes (256 KiB) of the body are read.
            val body = response.body?.byteStream().readBounded(262_144)
            val error = if (!response.isSuccessful) {
                // An error body that cannot be decoded falls back to a default ErrorResponse, so
                // every non-success status yields a non-null error and the requireNotNull below
                // holds.
                runCatching { responseJson.decodeFromString<ErrorResponse>(body.decodeToString()) }.getOrDefault(ErrorResponse())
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
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedMs,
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
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedMs,
                    ),
                )
            }
            if (response.isSuccessful) {
                if (!authenticationRoute && request.header("Authorization") != null) {
                    sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                }
                // For ordinary requests a decode failure rethrows the original cause. Only the
                // authentication route records parse details, clears the session and wraps the
                // cause.
                runCatching { responseJson.decodeFromString<CataloguePage>(body.decodeToString()) }
                    .onFailure { cause ->
                        if (!authenticationRoute) throw cause
                        val parseDetails = safeResponseParseDetails(cause, body.decodeToString())
                        diagnostics.record(
                            "Authentication",
                            "ResponseParseFailed",
                            parseDetails + mapOf(
                                "responseReceived" to true,
                                "status" to response.code,
                                "bodyLength" to body.size,
                                "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                                "schemaVersion" to "auth-session-v1",
                                "clientVersion" to "0.38.1-poc42a",
                                "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                "serverVersion" to endpoint.productVersion,
                                "serverBuild" to endpoint.buildCommit,
                                "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedMs,
                            ),
                        )
                        // The session is cleared before the exception escapes, so no partially
                        // established session remains after an unreadable authentication response.
                        clearSession()
                        throw AuthenticationResponseParseException(cause)
                    }
                    .getOrThrow()
            } else {
                val decodedError = requireNotNull(error)
                // Only a 401 on an ordinary request ends the session. A 401 on the authentication
                // route falls through to the diagnostics record and an ApiException.
                if (response.code == 401 && !authenticationRoute) {
                    clearSession()
                    throw AuthenticationExpiredException()
                }
                if (authenticationRoute) {
                    // Server codes are mapped to reasons. For example, both "server_unavailable"
                    // and "session_unavailable" become "Unavailable", and any unlisted code
                    // becomes "RequestRejected".
                    diagnostics.record(
                        "Authentication",
                        "Failed",
                        mapOf(
                            "reason" to when (decodedError.code) {
                                "invalid_credentials" -> "InvalidCredentials"
                                "server_locked" -> "Locked"
                                "rate_limited" -> "RateLimited"
                                "authentication_timeout" -> "TimedOut"
                                "server_unavailable" -> "Unavailable"
                                "session_unavailable" -> "Unavailable"
                                "invalid_request" -> "InvalidRequest"
                                else -> "RequestRejected"
                            },
                            "status" to response.code,
                            "code" to decodedError.code,
                        ),
                    )
                }
                throw ApiException(
                    response.code,
                    decodedError.code,
                    decodedError.error,
                )
            }
        }
    } catch (cause: IOException) {
        // Only authentication-route transport failures are recorded. A timeout is rethrown as
        // AuthenticationTimeoutException, and every other IOException is rethrown unchanged.
        if (authenticationRoute) {
            val timedOut = cause.isTimeoutFailure()
            diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to cause::class.java.simpleName,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedMs,
                ),
            )
            if (timedOut) {
                throw AuthenticationTimeoutException(cause)
            }
        }
        throw cause
    }
}
