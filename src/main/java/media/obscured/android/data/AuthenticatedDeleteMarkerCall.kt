/*
 * Runs one HTTP request through the shared API client and decodes a successful JSON body as a map
 * from strings to booleans. The authentication flag changes the whole path: those requests get
 * their own call timeout, emit diagnostics for responses, rejections, parse failures and transport
 * errors, and clear the session when the body cannot be parsed. Requests outside that route that
 * carry an Authorization header are tracked against shared state on the api object. Only the first
 * such request claims a one-time flag, and each success renews the session activity lease. A
 * non-success response becomes an ApiException, except a 401 outside authentication, which clears
 * the session and throws AuthenticationExpiredException.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal class AuthenticatedDeleteMarkerCall(
    private val authenticationRoute: Boolean,
    private val request: Request,
    private val api: AuthenticatedServerApi,
) {
    fun execute(): Map<String, Boolean> {
        // Uses the monotonic clock, so every elapsedRequestMs value is a plain difference that
        // wall-clock changes cannot skew; for example, a start at 1000 and a response at 1350
        // record 350.
        val startedAt = SystemClock.elapsedRealtime()
        // The && chain short-circuits, so authentication-route requests and requests without an
        // Authorization header never touch the flag, and compareAndSet lets exactly one qualifying
        // request across all calls sharing this api claim it.
        val isFirstProtectedRequest = !authenticationRoute &&
            request.header("Authorization") != null &&
            api.firstProtectedRequestPending.compareAndSet(true, false)
        val call = api.client.newCall(request)
        // Only authentication requests override the whole-call timeout; every other request keeps
        // the client's own timeout settings.
        if (authenticationRoute) {
            call.timeout().timeout(
                api.authenticationTimeoutMillis,
                TimeUnit.MILLISECONDS,
            )
        }
        // Set as soon as a response arrives, so the IOException handler can tell a failure during
        // connection from one while reading the body.
        var responseReceived = false
        try {
            call.execute().use { response ->
                responseReceived = true
                // Response bodies are read up to 256 KiB.
                val bytes = response.body?.byteStream().readBounded(262144)
                val apiError = if (response.isSuccessful) {
                    null
                } else {
                    // If the error body does not decode, a default ErrorResponse is used, so a
                    // non-2xx status still produces an error whose code and message come from that
                    // default.
                    runCatching {
                        responseJson.decodeFromString<ErrorResponse>(bytes.decodeToString())
                    }.getOrDefault(ErrorResponse())
                }
                if (authenticationRoute) {
                    api.diagnostics.record(
                        "Authentication",
                        "Response",
                        mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "contentType" to response.header("Content-Type").orEmpty(),
                            "bodyLength" to bytes.size,
                            "code" to (apiError?.code ?: "success"),
                            "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                        ),
                    )
                }
                if (isFirstProtectedRequest) {
                    api.diagnostics.record(
                        "Authentication",
                        "FirstProtectedRequest",
                        mapOf(
                            "path" to request.url.encodedPath,
                            "status" to response.code,
                            "code" to (apiError?.code ?: "success"),
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                        ),
                    )
                }
                if (!response.isSuccessful) {
                    if (apiError != null) {
                        // A 401 on the authentication route is not treated as an expired session;
                        // it falls through and is reported as a failed authentication attempt.
                        if (response.code == 401 && !authenticationRoute) {
                            api.clearSession()
                            throw AuthenticationExpiredException()
                        }
                        if (authenticationRoute) {
                            // Known server error codes map to a short reason label, and any
                            // unrecognised code is recorded as RequestRejected.
                            api.diagnostics.record(
                                "Authentication",
                                "Failed",
                                mapOf(
                                    "reason" to when (apiError.code) {
                                        "invalid_credentials" -> "InvalidCredentials"
                                        "invalid_request" -> "InvalidRequest"
                                        "session_unavailable" -> "Unavailable"
                                        "server_locked" -> "Locked"
                                        "server_unavailable" -> "Unavailable"
                                        "authentication_timeout" -> "TimedOut"
                                        "rate_limited" -> "RateLimited"
                                        else -> "RequestRejected"
                                    },
                                    "status" to response.code,
                                    "code" to apiError.code,
                                ),
                            )
                        }
                        throw ApiException(response.code, apiError.code, apiError.error)
                    }
                } else {
                    // Activity is recorded before the body is parsed, so a protected request whose
                    // body later fails to decode still renews the lease.
                    if (!authenticationRoute &&
                        request.header("Authorization") != null
                    ) {
                        api.sessionActivityLease.recordAuthenticatedActivity(
                            SystemClock.elapsedRealtime(),
                        )
                    }
                    // Outside the authentication route, a decoding error is rethrown unchanged. On
                    // that route it is recorded with response and build details, the session is
                    // cleared, and the error is wrapped.
                    return runCatching {
                        responseJson.decodeFromString<Map<String, Boolean>>(bytes.decodeToString())
                    }.getOrElse { error ->
                        if (!authenticationRoute) throw error
                        val responseParseDetails = safeResponseParseDetails(
                            error,
                            bytes.decodeToString(),
                        )
                        api.diagnostics.record(
                            "Authentication",
                            "ResponseParseFailed",
                            responseParseDetails + mapOf(
                                "responseReceived" to true,
                                "status" to response.code,
                                "bodyLength" to bytes.size,
                                "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                                "schemaVersion" to "auth-session-v1",
                                "clientVersion" to "0.38.1-poc42a",
                                "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                "serverVersion" to api.endpoint.productVersion,
                                "serverBuild" to api.endpoint.buildCommit,
                                "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                            ),
                        )
                        api.clearSession()
                        throw AuthenticationResponseParseException(error)
                    }
                }
                throw IllegalArgumentException("Required value was null.")
            }
        } catch (error: IOException) {
            // Only authentication requests record transport failures. A failure that
            // isTimeoutFailure reports as a timeout is logged as TimedOut and converted to
            // AuthenticationTimeoutException, while any other IOException is logged as
            // TransportFailed and rethrown.
            if (authenticationRoute) {
                val timedOut = error.isTimeoutFailure()
                api.diagnostics.record(
                    "Authentication",
                    if (timedOut) "TimedOut" else "TransportFailed",
                    mapOf(
                        "responseReceived" to responseReceived,
                        "errorCategory" to error::class.java.simpleName,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                    ),
                )
                if (timedOut) throw AuthenticationTimeoutException(error)
            }
            // For requests outside the authentication route, an IOException propagates without any
            // diagnostics.
            throw error
        }
    }
}
