/*
 * Runs one OkHttp call on the IO dispatcher, reads a size-limited body, and turns the response
 * into a decoded value of type T or a thrown exception. Calls marked as authentication routes get
 * their own call timeout, diagnostic records for responses, parse failures, rejections and
 * transport failures, and a distinct timeout exception. Other calls that carry an Authorization
 * header refresh the session activity lease on success, and a 401 on them clears the session. The
 * first such protected call also writes a one-time diagnostic, gated by an atomic flag held by the
 * receiver.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * T is reified so that decodeFromString<T> can resolve the serializer for the caller's type.
 */
internal suspend inline fun <reified T> AuthenticatedServerApi.executeJsonBody(
    authenticationRoute: Boolean = false,
    request: Request,
): T =
    withContext(Dispatchers.IO) {
        val startedAt = SystemClock.elapsedRealtime()
        // The compareAndSet from true to false succeeds for only one caller, so concurrent calls
        // cannot both record FirstProtectedRequest. Because of the && order, the flag is consumed
        // only by a non-authentication request that carries an Authorization header.
        val firstProtectedRequest =
            !authenticationRoute &&
                request.header("Authorization") != null &&
                firstProtectedRequestPending.compareAndSet(true, false)
        val call = client.newCall(request)
        if (authenticationRoute) {
            // The call timeout covers the whole call, including reading the body, and is set only
            // for authentication routes.
            call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        // Tells the IOException handler whether the failure came before the response arrived or
        // after it, while the body was being read.
        var responseReceived = false
        try {
            // use closes the response on every exit path, including each throw below.
            call.execute().use { response ->
                responseReceived = true
                // Response bodies are read up to 256 KiB.
                val body =
                    response.body?.byteStream().readBounded(262_144)
                // An unsuccessful body that does not parse as ErrorResponse falls back to a
                // default ErrorResponse, so error is non-null for every unsuccessful response and
                // null for every successful one.
                val error =
                    if (!response.isSuccessful) {
                        runCatching {
                            responseJson.decodeFromString<ErrorResponse>(body.decodeToString())
                        }.getOrDefault(ErrorResponse())
                    } else {
                        null
                    }
                if (authenticationRoute) {
                    diagnostics.record(
                        category = "Authentication",
                        name = "Response",
                        details =
                            mapOf(
                                "responseReceived" to true,
                                "status" to response.code,
                                "contentType" to (response.header("Content-Type").orEmpty()),
                                "bodyLength" to body.size,
                                "code" to (error?.code ?: "success"),
                                "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                                "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                            ),
                    )
                }
                if (firstProtectedRequest) {
                    diagnostics.record(
                        category = "Authentication",
                        name = "FirstProtectedRequest",
                        details =
                            mapOf(
                                "path" to request.url.encodedPath,
                                "status" to response.code,
                                "code" to (error?.code ?: "success"),
                                "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                            ),
                    )
                }
                if (response.isSuccessful) {
                    // Only successful protected calls extend the session lease; authentication
                    // calls and calls without an Authorization header leave it unchanged.
                    if (!authenticationRoute && request.header("Authorization") != null) {
                        sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                    }
                    // On a decode failure, a non-authentication request rethrows the original
                    // exception. An authentication request records parse details, clears the
                    // session and throws the wrapped exception instead.
                    return@withContext runCatching { responseJson.decodeFromString<T>(body.decodeToString()) }
                        .getOrElse { error ->
                            if (!authenticationRoute) {
                                throw error
                            }
                            diagnostics.record(
                                category = "Authentication",
                                name = "ResponseParseFailed",
                                details =
                                    safeResponseParseDetails(
                                        error = error,
                                        body = body.decodeToString(),
                                    ) + mapOf(
                                        "responseReceived" to true,
                                        "status" to response.code,
                                        "bodyLength" to body.size,
                                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                                        "schemaVersion" to "auth-session-v1",
                                        "clientVersion" to "0.38.1-poc42a",
                                        "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                        "serverVersion" to endpoint.productVersion,
                                        "serverBuild" to endpoint.buildCommit,
                                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                                    ),
                            )
                            clearSession()
                            throw AuthenticationResponseParseException(error)
                        }
                }
                // This line is reached only by unsuccessful responses, and for those error was
                // always set above.
                requireNotNull(error)
                // A 401 on an authentication route skips this branch. It falls through to the
                // Failed record and an ApiException instead of an expiry.
                if (response.code == 401 && !authenticationRoute) {
                    clearSession()
                    throw AuthenticationExpiredException()
                }
                // Maps server codes to reason labels, so "rate_limited" is recorded as
                // RateLimited. Unknown codes become RequestRejected.
                if (authenticationRoute) {
                    diagnostics.record(
                        category = "Authentication",
                        name = "Failed",
                        details =
                            mapOf(
                                "reason" to
                                    when (error.code) {
                                        "invalid_credentials" -> "InvalidCredentials"
                                        "invalid_request" -> "InvalidRequest"
                                        "authentication_timeout" -> "TimedOut"
                                        "server_locked" -> "Locked"
                                        "rate_limited" -> "RateLimited"
                                        "server_unavailable", "session_unavailable" -> "Unavailable"
                                        else -> "RequestRejected"
                                    },
                                "status" to response.code,
                                "code" to error.code,
                            ),
                    )
                }
                // Every unsuccessful response that was not handled above ends here, carrying its
                // status, code and message.
                throw ApiException(
                    status = response.code,
                    code = error.code,
                    message = error.error,
                )
            }
        } catch (error: IOException) {
            if (authenticationRoute) {
                // isTimeoutFailure chooses the diagnostic name here and also decides whether the
                // exception is wrapped below.
                val timeout = error.isTimeoutFailure()
                diagnostics.record(
                    category = "Authentication",
                    name = if (timeout) "TimedOut" else "TransportFailed",
                    details =
                        mapOf(
                            "responseReceived" to responseReceived,
                            "errorCategory" to error::class.java.simpleName,
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                        ),
                )
                // Only an authentication-route timeout is converted to
                // AuthenticationTimeoutException. Every other IOException is rethrown unchanged
                // after any diagnostic is recorded.
                if (timeout) {
                    throw AuthenticationTimeoutException(error)
                }
            }
            throw error
        }
    }
