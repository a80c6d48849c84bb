/*
 * Runs one HTTP request through the API's client and turns the response into a SessionCreated, or
 * into a typed exception. Each call reads the body once into a byte array, which is reused for
 * error decoding, diagnostics and session decoding. The authenticationRoute flag picks the path:
 * sign-in requests get their own timeout and detailed diagnostics, while authorized requests can
 * clear the session on 401 and renew the activity lease on success. Shared state sits on api: the
 * one-shot firstProtectedRequestPending flag, the session and the diagnostics sink.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import okhttp3.Request

internal class AuthenticationExecution(
    private val authenticationRoute: Boolean,
    private val request: Request,
    private val api: AuthenticatedServerApi,
) {
    suspend fun execute(): SessionCreated {
        val startedAt = SystemClock.elapsedRealtime()
        // A request counts as protected only if it is off the sign-in route and carries an
        // Authorization header. An unauthenticated request to another route is neither protected
        // nor recorded.
        val protectedRequest = !authenticationRoute && request.header("Authorization") != null
        // Only the first authorized request after sign-in is reported to diagnostics.
        val firstProtected = protectedRequest && api.firstProtectedRequestPending.compareAndSet(true, false)
        val call = api.client.newCall(request)
        if (authenticationRoute) {
            // The call timeout bounds the whole call, so a slow sign-in fails within
            // authenticationTimeoutMillis. Other routes keep the client's own settings.
            call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        var responseReceived = false
        try {
            return call.execute().use { response ->
                responseReceived = true
                val body = response.body
                val limited = body?.byteStream()
                // body can be null, so readBounded is called on a nullable stream. Its result is
                // read exactly once and reused below.
                val bytes = limited.readBounded(262_144)
                val errorBody = if (response.isSuccessful) {
                    null
                } else {
                    // A malformed or empty error body falls back to a default ErrorResponse.
                    // Because of this, errorBody is non-null whenever the status is unsuccessful.
                    runCatching { responseJson.decodeFromString<ErrorResponse>(bytes.decodeToString()) }.getOrElse { ErrorResponse() }
                }
                if (authenticationRoute) api.diagnostics.record(
                    "Authentication",
                    "Response",
                    mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "contentType" to response.header("Content-Type").orEmpty(),
                        "bodyLength" to bytes.size,
                        "code" to (errorBody?.code ?: "success"),
                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                    ),
                )
                if (firstProtected) api.diagnostics.record(
                    "Authentication",
                    "FirstProtectedRequest",
                    mapOf(
                        "path" to request.url.encodedPath,
                        "status" to response.code,
                        "code" to (errorBody?.code ?: "success"),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                    ),
                )
                if (!response.isSuccessful) {
                    if (errorBody != null) {
                        // A 401 on an authorized route means the stored session is no longer
                        // accepted, so it is cleared before AuthenticationExpiredException reaches
                        // callers. A 401 on the sign-in route falls through to the failure record
                        // and then ApiException.
                        if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED && !authenticationRoute) {
                            api.clearSession()
                            throw AuthenticationExpiredException()
                        }
                        // Server error codes are folded into a small set of reasons. For example,
                        // "session_unavailable" and "server_unavailable" both become
                        // "Unavailable", and any unknown code becomes "RequestRejected".
                        if (authenticationRoute) api.diagnostics.record(
                            "Authentication",
                            "Failed",
                            mapOf(
                                "reason" to when (errorBody.code) {
                                    "rate_limited" -> "RateLimited"
                                    "server_locked" -> "Locked"
                                    "authentication_timeout" -> "TimedOut"
                                    "session_unavailable", "server_unavailable" -> "Unavailable"
                                    "invalid_credentials" -> "InvalidCredentials"
                                    "invalid_request" -> "InvalidRequest"
                                    else -> "RequestRejected"
                                },
                                "status" to response.code,
                                "code" to errorBody.code,
                            ),
                        )
                        throw ApiException(response.code, errorBody.code, errorBody.error)
                    }
                    throw IllegalArgumentException("Required value was null.")
                }
                // The lease is renewed only after a successful protected response, with the time
                // read after the body was consumed.
                if (!authenticationRoute && request.header("Authorization") != null) {
                    api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                }
                // On other routes a decode failure propagates unchanged. On the sign-in route it
                // is recorded with response and server metadata, the session is cleared, and the
                // cause is wrapped.
                runCatching { responseJson.decodeFromString<SessionCreated>(bytes.decodeToString()) }.getOrElse { cause ->
                    if (!authenticationRoute) throw cause
                    api.diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(cause, bytes.decodeToString()) + mapOf(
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
                    throw AuthenticationResponseParseException(cause)
                }
            }
        } catch (cause: IOException) {
            // responseReceived shows whether the IOException happened before any response arrived
            // or while its body was being read. Only sign-in requests record the failure.
            if (authenticationRoute) {
                val timedOut = cause.isTimeoutFailure()
                api.diagnostics.record(
                    "Authentication",
                    if (timedOut) "TimedOut" else "TransportFailed",
                    mapOf(
                        "responseReceived" to responseReceived,
                        "errorCategory" to cause.javaClass.simpleName,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                    ),
                )
                // Only timeouts get a dedicated exception. Every other IOException, on any route,
                // is rethrown unchanged by the next line.
                if (timedOut) throw AuthenticationTimeoutException(cause)
            }
            throw cause
        }
    }
}
