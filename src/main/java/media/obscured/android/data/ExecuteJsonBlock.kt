/*
 * Runs one prepared HTTP request through the API's client and either decodes a successful body
 * with the given strategy or turns the failure into an exception. execute starts the call, gives
 * authentication routes their own timeout and maps transport errors; handle reads the body once,
 * records diagnostics and picks the outcome. State on api is shared across calls: the one-shot
 * first-protected-request flag, the session activity lease and the session, which is cleared on
 * expiry or on an unreadable authentication reply.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.DeserializationStrategy
import okhttp3.Request
import okhttp3.Response

/**
 * authenticationRoute enables the separate timeout, the Authentication diagnostics and the
 * parse-failure session clearing; strategy decodes success bodies only.
 */
internal class ExecuteJsonBlock<T>(
    private val authenticationRoute: Boolean,
    private val request: Request,
    private val api: AuthenticatedServerApi,
    private val strategy: DeserializationStrategy<T>,
) {
    fun execute(): T {
        val start = SystemClock.elapsedRealtime()
        val authorization = request.header("Authorization")
        // Short-circuiting matters: compareAndSet runs only for non-authentication requests that
        // carry Authorization, so other calls never consume the flag, and among concurrent
        // protected calls only the one that flips true to false records FirstProtectedRequest.
        val firstProtected = !authenticationRoute && authorization != null && api.firstProtectedRequestPending.compareAndSet(true, false)
        val call = api.client.newCall(request)
        if (authenticationRoute) {
            // Sets this call's own timeout, leaving the shared client unchanged.
            call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        var responseReceived = false
        try {
            val response = call.execute()
            // handle runs inside the try, so an IOException raised while reading the body is still
            // caught and reported with responseReceived true.
            responseReceived = true
            return response.use { handle(it, start, firstProtected) }
        } catch (exception: IOException) {
            if (authenticationRoute) {
                val timedOut = exception.isTimeoutFailure()
                api.diagnostics.record(
                    "Authentication",
                    if (timedOut) "TimedOut" else "TransportFailed",
                    mapOf(
                        "responseReceived" to responseReceived,
                        "errorCategory" to exception::class.java.simpleName,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - start,
                    ),
                )
                // Only timeouts are wrapped in AuthenticationTimeoutException; other transport
                // errors, and all errors on non-authentication routes, are rethrown unchanged.
                if (timedOut) throw AuthenticationTimeoutException(exception)
            }
            throw exception
        }
    }

    /**
     * start comes from execute, so each elapsedRequestMs covers the call plus the body read up to
     * that record.
     */
    private fun handle(response: Response, start: Long, firstProtected: Boolean): T {
        // Response bodies are read up to 256 KiB.
        val body = response.body?.byteStream().readBounded(262144)
        val error = if (!response.isSuccessful) {
            // A non-2xx body that is not valid ErrorResponse JSON, such as an HTML 502 page, falls
            // back to a default ErrorResponse, so error is non-null on every failure path.
            runCatching { responseJson.decodeFromString<ErrorResponse>(body.decodeToString()) }.getOrDefault(ErrorResponse())
        } else {
            null
        }
        if (authenticationRoute) {
            api.diagnostics.record(
                "Authentication",
                "Response",
                mapOf(
                    "responseReceived" to true,
                    "status" to response.code,
                    "contentType" to (response.header("Content-Type").orEmpty()),
                    "bodyLength" to body.size,
                    "code" to (error?.code ?: "success"),
                    "requestId" to (response.header("X-Obscured-Request-ID").orEmpty()),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - start,
                ),
            )
        }
        if (firstProtected) {
            api.diagnostics.record(
                "Authentication",
                "FirstProtectedRequest",
                mapOf(
                    "path" to request.url.encodedPath,
                    "status" to response.code,
                    "code" to (error?.code ?: "success"),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - start,
                ),
            )
        }
        if (response.isSuccessful) {
            if (!authenticationRoute && request.header("Authorization") != null) {
                // The lease is only touched after a successful protected request, using the time
                // after the body was read.
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            // Decoding failures on authentication routes are recorded, clear the session and
            // become AuthenticationResponseParseException; other routes rethrow the decoding
            // exception as is.
            return runCatching { responseJson.decodeFromString(strategy, body.decodeToString()) }
                .getOrElse { exception ->
                    if (authenticationRoute) {
                        api.diagnostics.record(
                            "Authentication",
                            "ResponseParseFailed",
                            safeResponseParseDetails(exception, body.decodeToString()) +
                                mapOf(
                                    "responseReceived" to true,
                                    "status" to response.code,
                                    "bodyLength" to body.size,
                                    "requestId" to (response.header("X-Obscured-Request-ID").orEmpty()),
                                    "schemaVersion" to "auth-session-v1",
                                    "clientVersion" to "0.38.1-poc42a",
                                    "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                    "serverVersion" to api.endpoint.productVersion,
                                    "serverBuild" to api.endpoint.buildCommit,
                                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - start,
                                ),
                        )
                        api.clearSession()
                        throw AuthenticationResponseParseException(exception)
                    }
                    throw exception
                }
        }
        requireNotNull(error)
        // A 401 on an authentication route is not treated as expiry: for example, a 401 with
        // invalid_credentials is recorded as InvalidCredentials and ends as ApiException.
        if (response.code == 401 && !authenticationRoute) {
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            // Any code not listed, including the default from an unparsable error body, is
            // reported as RequestRejected.
            val reason = when (error.code) {
                "invalid_credentials" -> "InvalidCredentials"
                "authentication_timeout" -> "TimedOut"
                "rate_limited" -> "RateLimited"
                "server_locked" -> "Locked"
                "invalid_request" -> "InvalidRequest"
                "session_unavailable", "server_unavailable" -> "Unavailable"
                else -> "RequestRejected"
            }
            api.diagnostics.record(
                "Authentication",
                "Failed",
                mapOf(
                    "reason" to reason,
                    "status" to response.code,
                    "code" to error.code,
                ),
            )
        }
        // Every failed response that is not a non-authentication 401 ends here, carrying status,
        // error code and message.
        throw ApiException(response.code, error.code, error.error)
    }
}
