/*
 * Runs one blocking HTTP call, decodes a successful body as a SavedPlaybackSession and turns every
 * other outcome into a thrown exception. When authenticationRoute is true the call gets its own
 * timeout and each outcome is written to diagnostics. Otherwise, a request carrying an
 * Authorization header records session activity on success, and any 401 clears the session. It
 * works on state of AuthenticatedServerApi that other code also uses: the
 * firstProtectedRequestPending flag, the activity lease and the stored session.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Request

internal fun AuthenticatedServerApi.executeRenamePlaybackSession(authenticationRoute: Boolean, request: Request): SavedPlaybackSession {
    val startedAt = SystemClock.elapsedRealtime()
    val protectedRequest = !authenticationRoute && request.header("Authorization") != null
    // compareAndSet lets only one caller flip the shared flag from true to false, so exactly one
    // protected request records FirstProtectedRequest. That claim is made before the call runs, so
    // a request that later fails still uses it up.
    val firstProtectedRequest = protectedRequest && firstProtectedRequestPending.compareAndSet(true, false)
    val call = client.newCall(request)
    if (authenticationRoute) {
        // Only authentication calls get this per-call timeout; other calls keep whatever timeouts
        // the client already has.
        call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // This tells the catch block whether the IOException came before a response arrived or while
    // the body was being read.
    var responseReceived = false
    try {
    // use closes the response on every exit, including each throw inside this block.
    call.execute().use { response ->
        responseReceived = true
        val body = response.body?.byteStream().readBounded(262144)
        // An error is decoded only for non-success codes. A body that fails to parse falls back to
        // a default ErrorResponse, so error is non-null exactly when the response was not
        // successful.
        val error = if (response.isSuccessful) null else runCatching { responseJson.decodeFromString<ErrorResponse>(body.decodeToString()) }.getOrElse { ErrorResponse() }
        if (authenticationRoute) {
            diagnostics.record(
                category = "Authentication",
                name = "Response",
                details = mapOf(
                    "responseReceived" to true,
                    "status" to response.code,
                    "contentType" to response.header("Content-Type").orEmpty(),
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
                details = mapOf(
                    "path" to request.url.encodedPath,
                    "status" to response.code,
                    "code" to (error?.code ?: "success"),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                ),
            )
        }

        if (response.isSuccessful) {
            // A successful authenticated request counts as session activity.
            if (protectedRequest) {
                sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            // The body is parsed here only after the diagnostics above have been recorded, so a
            // parse failure still leaves a Response record.
            val decoded = runCatching { responseJson.decodeFromString<SavedPlaybackSession>(body.decodeToString()) }
            decoded.exceptionOrNull()?.let { throwable ->
                if (!authenticationRoute) throw throwable
                diagnostics.record(
                    category = "Authentication",
                    name = "ResponseParseFailed",
                    details = safeResponseParseDetails(throwable, body.decodeToString()) + mapOf(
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
                throw AuthenticationResponseParseException(throwable)
            }
            return decoded.getOrThrow()
        }

        // This cannot fail, because unsuccessful responses always have a decoded or default error.
        val serverError = requireNotNull(error)
        // A 401 here clears the session even when the request had no Authorization header. On an
        // authentication route a 401 instead falls through to the Failed record and an
        // ApiException.
        if (response.code == 401 && !authenticationRoute) {
            clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            diagnostics.record(
                category = "Authentication",
                name = "Failed",
                details = mapOf(
                    "reason" to when (serverError.code) {
                        "server_locked" -> "Locked"
                        "invalid_credentials" -> "InvalidCredentials"
                        "rate_limited" -> "RateLimited"
                        "authentication_timeout" -> "TimedOut"
                        "server_unavailable" -> "Unavailable"
                        "session_unavailable" -> "Unavailable"
                        "invalid_request" -> "InvalidRequest"
                        else -> "RequestRejected"
                    },
                    "status" to response.code,
                    "code" to serverError.code,
                ),
            )
        }
        throw ApiException(response.code, serverError.code, serverError.error)
    }
    } catch (throwable: IOException) {
        if (authenticationRoute) {
            // Only authentication routes sort transport failures into timeouts and other failures.
            // Other routes rethrow the original IOException without recording anything.
            val timeout = throwable.isTimeoutFailure()
            diagnostics.record(
                category = "Authentication",
                name = if (timeout) "TimedOut" else "TransportFailed",
                details = mapOf("responseReceived" to responseReceived, "errorCategory" to throwable::class.java.simpleName, "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt),
            )
            // A timed-out authentication call is rethrown as AuthenticationTimeoutException. Other
            // transport failures rethrow the original exception.
            if (timeout) throw AuthenticationTimeoutException(throwable)
        }
        throw throwable
    }
}
