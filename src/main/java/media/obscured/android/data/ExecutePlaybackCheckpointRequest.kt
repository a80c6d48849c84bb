/*
 * Runs one HTTP call through the authenticated API client and turns the response into a
 * PlaybackCheckpoint or an exception. The body is read with a byte cap and decoded as a checkpoint
 * on success or as an ErrorResponse otherwise, and failures become ApiException,
 * AuthenticationExpiredException, AuthenticationResponseParseException or
 * AuthenticationTimeoutException. Calls on the authentication route get their own timeout and
 * record diagnostics for responses, parse failures, rejections and transport failures. Shared api
 * state is touched: the first-protected-request flag is consumed once, successful authenticated
 * calls renew the session activity lease, and some failures clear the session.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend fun executePlaybackCheckpointRequest(
    api: AuthenticatedServerApi,
    request: Request,
    authenticationRoute: Boolean,
): PlaybackCheckpoint {
    // elapsedRealtime is monotonic, so the elapsedRequestMs figures stay correct even if the wall
    // clock changes during the call.
    val startedAt = SystemClock.elapsedRealtime()
    // compareAndSet flips the shared flag from true to false at most once, so across concurrent
    // calls only one request carrying an Authorization header is tagged as the first protected
    // request; authentication calls never consume it.
    val firstProtectedRequest =
        !authenticationRoute &&
            request.header("Authorization") != null &&
            api.firstProtectedRequestPending.compareAndSet(true, false)
    val call = api.client.newCall(request)
    // Only authentication calls override the per-call timeout with authenticationTimeoutMillis;
    // other calls keep the client's own timeouts.
    if (authenticationRoute) {
        call
            .timeout()
            .timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // Lets the IOException handler report whether the failure came before headers arrived or
    // afterwards, for example while reading the body.
    var responseReceived = false
    try {
        // use closes the response on every exit path, including each of the throws inside the
        // block.
        return call.execute().use { response ->
            responseReceived = true
            // Response bodies are capped at 256 KiB.
            val body = response.body?.byteStream().readBounded(262144)
            // A failed response whose body is not valid ErrorResponse JSON still yields a default
            // ErrorResponse, so a non-2xx status always leaves a non-null errorBody here.
            val errorBody =
                if (response.isSuccessful) {
                    null
                } else {
                    runCatching { responseJson.decodeFromString<ErrorResponse>(body.decodeToString()) }
                        .getOrElse { ErrorResponse() }
                }
            if (authenticationRoute) {
                api.diagnostics.record(
                    category = "Authentication",
                    name = "Response",
                    details =
                        mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "contentType" to (response.header("Content-Type").orEmpty()),
                            "bodyLength" to body.size,
                            "code" to (errorBody?.code ?: "success"),
                            "requestId" to (response.header("X-Obscured-Request-ID").orEmpty()),
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                        ),
                )
            }
            if (firstProtectedRequest) {
                api.diagnostics.record(
                    category = "Authentication",
                    name = "FirstProtectedRequest",
                    details =
                        mapOf(
                            "path" to request.url.encodedPath,
                            "status" to response.code,
                            "code" to (errorBody?.code ?: "success"),
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                        ),
                )
            }
            if (response.isSuccessful) {
                // Only successful requests outside the authentication route that carry an
                // Authorization header count as session activity.
                if (!authenticationRoute && request.header("Authorization") != null) {
                    api.sessionActivityLease.recordAuthenticatedActivity(
                        SystemClock.elapsedRealtime(),
                    )
                }
                val decode =
                    runCatching {
                        responseJson.decodeFromString<PlaybackCheckpoint>(body.decodeToString())
                    }
                // If the checkpoint fails to decode on the authentication route, the failure is
                // logged, the session is cleared and the cause is wrapped; on other routes the
                // original decoding exception is rethrown unchanged.
                return decode.getOrElse { cause ->
                    if (authenticationRoute) {
                        api.diagnostics.record(
                            category = "Authentication",
                            name = "ResponseParseFailed",
                            details =
                                safeResponseParseDetails(cause, body.decodeToString()).plus(
                                    mapOf(
                                        "responseReceived" to true,
                                        "status" to response.code,
                                        "bodyLength" to body.size,
                                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                                        "schemaVersion" to "auth-session-v1",
                                        "clientVersion" to "0.38.1-poc42a",
                                        "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                        "serverVersion" to api.endpoint.productVersion,
                                        "serverBuild" to api.endpoint.buildCommit,
                                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                                    ),
                                ),
                        )
                        api.clearSession()
                        throw AuthenticationResponseParseException(cause)
                    }
                    throw cause
                }
            }
            val error = errorBody ?: throw IllegalArgumentException("Required value was null.")
            // A 401 on a protected route ends the session; on the authentication route a 401 falls
            // through to the diagnostic and ApiException below instead.
            if (response.code == 401 && !authenticationRoute) {
                api.clearSession()
                throw AuthenticationExpiredException()
            }
            if (authenticationRoute) {
                // Server error codes are collapsed into a reason: "server_locked" becomes
                // "Locked", both "session_unavailable" and "server_unavailable" become
                // "Unavailable", and any unlisted code becomes "RequestRejected".
                api.diagnostics.record(
                    category = "Authentication",
                    name = "Failed",
                    details =
                        mapOf(
                            "reason" to when (error.code) {
                                "invalid_request" -> "InvalidRequest"
                                "invalid_credentials" -> "InvalidCredentials"
                                "rate_limited" -> "RateLimited"
                                "authentication_timeout" -> "TimedOut"
                                "session_unavailable" -> "Unavailable"
                                "server_locked" -> "Locked"
                                "server_unavailable" -> "Unavailable"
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
    } catch (cause: IOException) {
        // Only authentication calls map a timeout to AuthenticationTimeoutException; every other
        // IOException, and all of them on other routes, is rethrown as is after any diagnostic.
        if (authenticationRoute) {
            val timedOut = cause.isTimeoutFailure()
            api.diagnostics.record(
                category = "Authentication",
                name = if (timedOut) "TimedOut" else "TransportFailed",
                details =
                    mapOf(
                        "responseReceived" to responseReceived,
                        "errorCategory" to cause::class.java.simpleName,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                    ),
            )
            if (timedOut) {
                throw AuthenticationTimeoutException(cause)
            }
        }
        throw cause
    }
}
