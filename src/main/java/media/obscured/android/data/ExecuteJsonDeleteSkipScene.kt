/*
 * Runs one HTTP call through the api's shared client and turns the outcome into a decoded map, a
 * typed exception and diagnostics entries. Authentication routes get a per-call timeout and record
 * diagnostics for the response, parse failures, rejections and transport failures. Other routes
 * record only the first protected request that carries an Authorization header. Session state
 * changes in three cases: successful authorized calls extend the activity lease, and both a 401 on
 * a protected route and an unparsable authentication success clear the session.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import okhttp3.Request

/**
 * Executes [request] and decodes a `Map<String, Boolean>` body, recording authentication
 * diagnostics for authentication routes and for the first protected request.
 */
internal fun executeJsonDeleteSkipScene(
    authenticationRoute: Boolean,
    request: Request,
    api: AuthenticatedServerApi,
): Map<String, Boolean> {
        val startedAt = SystemClock.elapsedRealtime()
        // compareAndSet flips the shared flag from true to false only once across all callers, so
        // only one qualifying request records FirstProtectedRequest. Because of short-circuit
        // evaluation, authentication routes and requests without an Authorization header never
        // consume the flag.
        val firstProtectedRequest =
            !authenticationRoute &&
                request.header("Authorization") != null &&
                api.firstProtectedRequestPending.compareAndSet(true, false)
        val call = api.client.newCall(request)
        if (authenticationRoute) {
            // OkHttp's call timeout spans the whole call, from connecting to reading the body.
            // Other routes keep whatever timeouts the shared client already has.
            call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        // This flag lets the IOException handler report whether the failure happened before any
        // response arrived or while the body was being read.
        var responseReceived = false
        return try {
            call.execute().use { response ->
                responseReceived = true
                // The body is read into bytes once, before any branch runs. The error, success and
                // parse-failure paths can then each decode it again and report its size after the
                // response is closed.
                val body = response.body?.byteStream().readBounded(262144)
                val error =
                    if (response.isSuccessful) {
                        null
                    } else {
                        // An error body that fails to decode falls back to a default
                        // ErrorResponse, so every non-success response still reaches the error
                        // branch below.
                        runCatching { responseJson.decodeFromString<ErrorResponse>(body.decodeToString()) }.getOrNull()
                            ?: ErrorResponse()
                    }
                if (authenticationRoute) {
                    api.diagnostics.record(
                        category = "Authentication",
                        name = "Response",
                        details = mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "contentType" to response.header("Content-Type").orEmpty(),
                            "bodyLength" to body.size,
                            "code" to (error?.code ?: "success"),
                            "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedAt),
                        ),
                    )
                }
                if (firstProtectedRequest) {
                    api.diagnostics.record(
                        category = "Authentication",
                        name = "FirstProtectedRequest",
                        details = mapOf(
                            "path" to request.url.encodedPath,
                            "status" to response.code,
                            "code" to (error?.code ?: "success"),
                            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedAt),
                        ),
                    )
                }
                if (response.isSuccessful) {
                    // Only authorized successes on non-authentication routes count as session
                    // activity. They are stamped with the same elapsedRealtime clock that
                    // startedAt uses.
                    if (!authenticationRoute && request.header("Authorization") != null) {
                        api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                    }
                    val parsed = runCatching<Map<String, Boolean>> {
                        responseJson.decodeFromString<Map<String, Boolean>>(body.decodeToString())
                    }
                    val exception = parsed.exceptionOrNull()
                    if (exception != null) {
                        // Outside authentication routes, a success body that cannot be decoded is
                        // rethrown unchanged, with no diagnostics entry and no change to the
                        // session.
                        if (!authenticationRoute) {
                            throw exception
                        }
                        // The keys added after the plus override any matching keys from
                        // safeDetails, because Map plus keeps the right-hand value.
                        val safeDetails = safeResponseParseDetails(exception, body.decodeToString())
                        api.diagnostics.record(
                            category = "Authentication",
                            name = "ResponseParseFailed",
                            details = safeDetails + mapOf(
                                "responseReceived" to true,
                                "status" to response.code,
                                "bodyLength" to body.size,
                                "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                                "schemaVersion" to "auth-session-v1",
                                "clientVersion" to "0.38.1-poc42a",
                                "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                "serverVersion" to api.endpoint.productVersion,
                                "serverBuild" to api.endpoint.buildCommit,
                                "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedAt),
                            ),
                        )
                        // The session is cleared before the parse exception is wrapped and thrown.
                        api.clearSession()
                        throw AuthenticationResponseParseException(exception)
                    }
                    return@use parsed.getOrThrow()
                }
                if (error != null) {
                    // On a protected route, a 401 clears the session and throws
                    // AuthenticationExpiredException instead of ApiException. On an authentication
                    // route, a 401 instead records a Failed entry; for example, code
                    // invalid_credentials becomes reason InvalidCredentials.
                    if (response.code == 401 && !authenticationRoute) {
                        api.clearSession()
                        throw AuthenticationExpiredException()
                    }
                    if (authenticationRoute) {
                        // Both server_unavailable and session_unavailable map to the Unavailable
                        // reason, and any unlisted code maps to RequestRejected.
                        api.diagnostics.record(
                            category = "Authentication",
                            name = "Failed",
                            details = mapOf(
                                "reason" to when (error.code) {
                                    "invalid_credentials" -> "InvalidCredentials"
                                    "invalid_request" -> "InvalidRequest"
                                    "server_locked" -> "Locked"
                                    "rate_limited" -> "RateLimited"
                                    "server_unavailable" -> "Unavailable"
                                    "authentication_timeout" -> "TimedOut"
                                    "session_unavailable" -> "Unavailable"
                                    else -> "RequestRejected"
                                },
                                "status" to response.code,
                                "code" to error.code,
                            ),
                        )
                    }
                    // ApiException carries the HTTP status together with the server's code and
                    // message.
                    throw ApiException(response.code, error.code, error.error)
                }
                throw IllegalArgumentException("Required value was null.")
            }
        } catch (exception: IOException) {
            // This handler receives IOExceptions from execute and from reading the body. Only
            // authentication routes record an entry here, and only a timeout is rewrapped.
            if (authenticationRoute) {
                // The result of isTimeoutFailure picks both the entry name and whether the
                // exception is wrapped in AuthenticationTimeoutException.
                val timeout = exception.isTimeoutFailure()
                api.diagnostics.record(
                    category = "Authentication",
                    name = if (timeout) "TimedOut" else "TransportFailed",
                    details = mapOf(
                        "responseReceived" to responseReceived,
                        "errorCategory" to exception::class.java.simpleName,
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedAt),
                    ),
                )
                if (timeout) throw AuthenticationTimeoutException(exception)
            }
            // Non-timeout failures, and every IOException on other routes, propagate as the
            // original exception.
            throw exception
        }
}
