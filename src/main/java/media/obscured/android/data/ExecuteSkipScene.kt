/*
 * Runs one HTTP request through the authenticated server client and turns the reply into a
 * MediaSkipScene or a typed exception. Before the call, it works out whether the request is an
 * authentication call, a protected call or the first protected call. After the reply, it records
 * authentication diagnostics, refreshes the session activity lease or clears the session, and maps
 * error bodies and transport failures to exceptions. The shared state it touches on the receiver
 * is the first-request flag, the lease, the session and the diagnostics.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import okhttp3.Request

/**
 * The authenticationRoute flag changes the timeout, the diagnostics that are recorded and how
 * failures are reported; other routes only get session-expiry handling and plain rethrows.
 */
internal suspend fun AuthenticatedServerApi.executeSkipScene(
    authenticationRoute: Boolean,
    request: Request,
): MediaSkipScene {
    // This is a monotonic start time, so every elapsedRequestMs value is unaffected by wall-clock
    // changes.
    val requestStartedAt = SystemClock.elapsedRealtime()
    // A request counts as protected only when it is not an authentication call and carries an
    // Authorization header; a request without that header skips the lease refresh and the
    // first-request diagnostic.
    val protectedRequest = !authenticationRoute &&
        request.header("Authorization") != null
    // The compare-and-set lets only one caller flip the pending flag from true to false. That
    // caller alone records FirstProtectedRequest, even when several requests race.
    val firstProtectedRequest = protectedRequest &&
        firstProtectedRequestPending.compareAndSet(true, false)

    val call = client.newCall(request)
    if (authenticationRoute) {
        // Only authentication calls get this whole-call timeout; all other routes keep the
        // client's defaults.
        call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }

    // I/O failures while reading or closing the response are reported the same way as transport failures.
    var responseReceived = false
    try {
        val response = call.execute()
        // If an IOException happens after this point, it came while reading or closing the reply.
        // The catch block reports that as responseReceived=true.
        responseReceived = true
        response.use {
            val body = it.body?.byteStream().readBounded(262144)
            val errorResponse = if (it.isSuccessful) {
                null
            } else {
                // When an error body is not valid ErrorResponse JSON, it falls back to a default
                // ErrorResponse. So errorResponse is non-null for every unsuccessful status.
                runCatching {
                    responseJson.decodeFromString(
                        ErrorResponse.serializer(),
                        body.decodeToString(),
                    )
                }.getOrElse { ErrorResponse() }
            }
            // A successful reply is logged with the code "success"; a failed one is logged with
            // the server's error code.
            val responseCode = errorResponse?.code ?: "success"
            if (authenticationRoute) {
                diagnostics.record(
                    category = "Authentication",
                    name = "Response",
                    details = mapOf(
                        "responseReceived" to true,
                        "status" to it.code,
                        "contentType" to (it.header("Content-Type") ?: ""),
                        "bodyLength" to body.size,
                        "code" to responseCode,
                        "requestId" to (it.header("X-Obscured-Request-ID") ?: ""),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAt,
                    ),
                )
            }
            if (firstProtectedRequest) {
                diagnostics.record(
                    category = "Authentication",
                    name = "FirstProtectedRequest",
                    details = mapOf(
                        "path" to request.url.encodedPath,
                        "status" to it.code,
                        "code" to responseCode,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAt,
                    ),
                )
            }

            if (it.isSuccessful) {
                if (protectedRequest) {
                    // A successful protected reply refreshes the session lease. Failed replies and
                    // authentication calls leave it unchanged.
                    sessionActivityLease.recordAuthenticatedActivity(
                        SystemClock.elapsedRealtime(),
                    )
                }
                val decoded = runCatching {
                    responseJson.decodeFromString(
                        MediaSkipScene.serializer(),
                        body.decodeToString(),
                    )
                }
                val decodeFailure = decoded.exceptionOrNull()
                if (decodeFailure != null) {
                    // On ordinary routes the raw decode exception propagates unchanged. It is not
                    // an IOException, so the catch below does not handle it.
                    if (!authenticationRoute) {
                        throw decodeFailure
                    }
                    diagnostics.record(
                        category = "Authentication",
                        name = "ResponseParseFailed",
                        details = safeResponseParseDetails(decodeFailure, body.decodeToString()) +
                            mapOf(
                                "responseReceived" to true,
                                "status" to it.code,
                                "bodyLength" to body.size,
                                "requestId" to (it.header("X-Obscured-Request-ID") ?: ""),
                                "schemaVersion" to "auth-session-v1",
                                "clientVersion" to "0.38.1-poc42a",
                                "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                "serverVersion" to endpoint.productVersion,
                                "serverBuild" to endpoint.buildCommit,
                                "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAt,
                            ),
                    )
                    // The session is cleared before the wrapped exception is thrown, so an
                    // unparseable authentication reply never leaves a half-made session behind.
                    clearSession()
                    throw AuthenticationResponseParseException(decodeFailure)
                }
                return decoded.getOrThrow()
            }
            if (errorResponse != null) {
                // A 401 on a protected route means the session has expired, so the session is
                // cleared. A 401 on the authentication route instead falls through to
                // ApiException, for example for rejected credentials.
                if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED && !authenticationRoute) {
                    clearSession()
                    throw AuthenticationExpiredException()
                }
                if (authenticationRoute) {
                    // The reason map is many-to-one: both "server_unavailable" and
                    // "session_unavailable" become Unavailable, and any code not listed becomes
                    // RequestRejected.
                    diagnostics.record(
                        category = "Authentication",
                        name = "Failed",
                        details = mapOf(
                            "reason" to when (errorResponse.code) {
                                "rate_limited" -> "RateLimited"
                                "authentication_timeout" -> "TimedOut"
                                "server_unavailable" -> "Unavailable"
                                "invalid_credentials" -> "InvalidCredentials"
                                "server_locked" -> "Locked"
                                "session_unavailable" -> "Unavailable"
                                "invalid_request" -> "InvalidRequest"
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
            }
            throw IllegalArgumentException("Required value was null.")
        }
    } catch (failure: IOException) {
        if (authenticationRoute) {
            // On the authentication route, a timeout becomes AuthenticationTimeoutException, and
            // any other I/O failure is logged as TransportFailed.
            val timedOut = failure.isTimeoutFailure()
            diagnostics.record(
                category = "Authentication",
                name = if (timedOut) "TimedOut" else "TransportFailed",
                details = mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to failure::class.java.simpleName,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAt,
                ),
            )
            if (timedOut) {
                throw AuthenticationTimeoutException(failure)
            }
        }
        // Other routes, and non-timeout failures on the authentication route, rethrow the original
        // IOException unchanged.
        throw failure
    }
}
