/*
 * Wraps an OkHttp client for one server endpoint so every call carries client identification
 * headers, a fresh trace ID and the stored bearer token, and records request and response
 * diagnostics. executeJson is the single path requests run through. It applies a longer timeout to
 * authentication routes, reads a bounded body, and turns that body into an AuthenticatedSession or
 * a typed exception. A 401 is handled in two stages: the client's authenticator clears the stored
 * session and retries once without Authorization, then executeJson treats a remaining 401 on a
 * protected route as expiry. The session store and activity lease are shared state that both
 * stages clear.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.Request

/**
 * apiSchemaVersion is not kept as a field; the interceptor captures it, sends it in a header and
 * copies it into each request diagnostic.
 */
class AuthenticatedServerApi(val endpoint: HttpServerEndpoint,
    private val sessionStore: SecureSession,
    private val sessionActivityLease: SessionActivityLease,
    private val diagnostics: DiagnosticsStore,
    apiSchemaVersion: String = "media-is-v1",
    private val authenticationTimeoutMillis: Long = 15_000,
) {
    private val firstProtectedRequestPending = AtomicBoolean(false)
    /**
     * Built from the endpoint's shared client but with a 10-second call timeout, no response cache
     * and no cookies, so the bearer header is the only credential sent.
     */
    private val client = HttpEndpointAccess.client(endpoint).newBuilder().callTimeout(10, TimeUnit.SECONDS)
        .cache(null).cookieJar(CookieJar.NO_COOKIES).authenticator { _, response ->
            if (response.priorResponse != null) return@authenticator null
            // Runs on a 401; the priorResponse check above limits this to one retry per call. The
            // stored session is dropped and the request is repeated without Authorization. OkHttp
            // issues authenticator retries after the application interceptors have run, so the
            // interceptor below does not add the token back.
            sessionStore.clear()
            diagnostics.record("Authentication", "InvalidSession", emptyMap())
            response.request.newBuilder().removeHeader("Authorization").build()
        }.addInterceptor { chain ->
            val traceId = UUID.randomUUID().toString()
            // Only a non-authentication route with a stored token counts as authenticated, and the
            // same value fills three diagnostic fields. resource is the path segment count minus
            // one, so /api/sessions has two segments and logs 1.
            val authenticated = sessionStore.token() != null && !chain.request().isAuthenticationRoute()
            diagnostics.record("API", "Request", mapOf("traceHash" to DiagnosticHash.of(traceId),
                    "method" to chain.request().method, "resource" to (chain.request().url.pathSize - 1),
                    "authenticated" to authenticated,
                    "authState" to if (authenticated) "AUTHENTICATED" else "UNAUTHENTICATED",
                    "hasAccessToken" to authenticated,
                    "hasTransferToken" to (sessionStore.transferToken() != null),
                    "hasDownloadTarget" to (sessionStore.downloadTarget() != null),
                    "sessionVersion" to (sessionStore.version()), "safeMode" to false,
                    "reason" to if (authenticated) "" else ApiSessionRequirementPolicy.REASON_NO_ACCESS_TOKEN,
                    "apiSchemaVersion" to apiSchemaVersion, "clientVersion" to APP_VERSION,
                    "clientBuild" to APP_BUILD_COMMIT, "serverVersion" to endpoint.productVersion,
                    "serverBuild" to endpoint.buildCommit))
            // header() replaces any value the caller set. These identification headers, the trace
            // ID and the current token (when one is stored) therefore override headers built
            // elsewhere, such as in validateSessionForResume.
            val request = chain.request().newBuilder().header("X-Obscured-Client-Name", "Toki")
                .header("X-Obscured-Client-Version", APP_VERSION)
                .header("X-Obscured-Client-Build", APP_BUILD_COMMIT).header("X-Obscured-Client-OS", "Android")
                .header("X-Obscured-API-Schema-Version", apiSchemaVersion)
                .header("X-Obscured-Trace-ID", traceId)
                .apply { sessionStore.token()?.let { header("Authorization", "Bearer $it") } }.build()
            val response = chain.proceed(request)
            // The trace ID is logged only as a hash, which pairs this entry with its Request
            // entry. The status comes from the final response, after any authenticator retry.
            diagnostics.record("API", "Response", mapOf("traceHash" to DiagnosticHash.of(traceId),
                    "method" to chain.request().method, "resource" to (chain.request().url.pathSize - 1),
                    "status" to response.code, "success" to response.isSuccessful))
            response
        }.build()

    /**
     * Clears both the stored session and the activity lease. executeJson calls this on a 401 from
     * a protected route and on an unreadable authentication response.
     */
    fun clearSession() {
        sessionStore.clear()
        sessionActivityLease.clear()
    }

    /**
     * Makes no network call. It reloads the persisted session; when none exists it clears the
     * lease and reports a 401 session_unavailable ApiException.
     */
    fun refreshSessionPreservingPersistence(): AuthenticatedSession {
        val session = sessionStore.reloadPersisted()
        if (session == null) sessionActivityLease.clear()
        return session ?: throw ApiException(httpCode = 401, code = "session_unavailable", message = "Session expired")
    }

    /**
     * The result combines the rotated token with the transfer token, expiry and download target
     * currently held in the store.
     */
    internal fun rotatePersistentTokenPreservingSession(): AuthenticatedSession {
        val token = sessionStore.rotatePersistentToken() ?: throw ApiException(
            httpCode = 401, code = "session_unavailable",
            message = "Authenticated session unavailable"
        )
        return AuthenticatedSession(token = token, transferToken = sessionStore.transferToken(),
            expiresAt = sessionStore.expiresAt(), downloadTarget = sessionStore.downloadTarget(),
            downloadTargetExpiresAt = sessionStore.downloadTargetExpiresAt())
    }

    private suspend fun validateSessionForResume(): AuthenticatedSession {
        // Issues a GET to the sessions path. The interceptor replaces the schema and trace headers
        // set here and adds the stored token.
        val request = Request.Builder().url(endpoint.origin + MediaApi.SESSIONS)
            .header("X-Obscured-Client-Name", "Toki")
            .header("X-Obscured-Client-Version", APP_VERSION)
            .header("X-Obscured-Client-Build", APP_BUILD_COMMIT).header("X-Obscured-Client-OS", "Android")
            .header("X-Obscured-API-Schema-Version", "media-is-v1")
            .header("X-Obscured-Trace-ID", UUID.randomUUID().toString())
            .get().build()
        return executeJson(request)
    }

    /**
     * Runs the blocking call on the IO dispatcher. Each successful response must decode as an
     * AuthenticatedSession; failures surface as ApiException, AuthenticationExpiredException,
     * AuthenticationResponseParseException, AuthenticationTimeoutException or the original error.
     */
    private suspend fun executeJson(request: Request): AuthenticatedSession = withContext(Dispatchers.IO) {
        val start = SystemClock.elapsedRealtime()
        val authenticationRoute = request.isAuthenticationRoute()
        // Only the first protected request after the flag is armed gets its own diagnostics entry.
        val firstProtectedRequest = !authenticationRoute && request.header("Authorization") != null
            && firstProtectedRequestPending.compareAndSet(true, false)
        val call = client.newCall(request)
        if (authenticationRoute) {
            // Replaces the client's 10-second call timeout for this call only; with the default
            // 15,000 ms, an authentication request gets five extra seconds.
            call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        // Set as soon as headers arrive, so an IOException while reading the body is logged with
        // responseReceived true.
        var responseReceived = false
        try {
            call.execute().use { response ->
                responseReceived = true
                // The same bounded bytes feed error decoding, success decoding and the logged
                // bodyLength.
                val body = response.body?.byteStream().readBounded(AUTH_RESPONSE_LIMIT_BYTES)
                // A failed response whose body is not a valid ErrorResponse falls back to a
                // default ErrorResponse.
                val error = if (response.isSuccessful) null
                else runCatching<ErrorResponse> { responseJson.decodeFromString(ErrorResponse.serializer(), body.decodeToString()) }
                .getOrDefault(ErrorResponse())
                if (authenticationRoute) {
                    diagnostics.record("Authentication", "Response", mapOf(
                        "responseReceived" to true, "status" to response.code,
                        "contentType" to (response.header("Content-Type").orEmpty()),
                        "bodyLength" to body.size, "code" to (error?.code ?: "success"),
                        "requestId" to (response.header("X-Obscured-Request-ID").orEmpty()),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - start,
                    ))
                }
                if (firstProtectedRequest) {
                    diagnostics.record("Authentication", "FirstProtectedRequest", mapOf(
                        "path" to request.url.encodedPath, "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - start,
                    ))
                }
                if (response.isSuccessful) {
                    // Reads Authorization from response.request, the request actually sent last,
                    // so a call the authenticator retried without a token does not extend the
                    // lease.
                    if (!authenticationRoute && response.request.header("Authorization") != null) {
                        sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                    }
                    // On protected routes a decode failure is rethrown unchanged. On
                    // authentication routes it is logged, the session is cleared, and the failure
                    // is wrapped in AuthenticationResponseParseException.
                    runCatching {
                        responseJson.decodeFromString<AuthenticatedSession>(body.decodeToString())
                    }.onFailure { error ->
                        if (!authenticationRoute) throw error
                        diagnostics.record("Authentication", "ResponseParseFailed",
                            safeResponseParseDetails(error, body.decodeToString()) + mapOf(
                                "responseReceived" to true, "status" to response.code,
                                "bodyLength" to body.size,
                                "requestId" to (
                                    response.header("X-Obscured-Request-ID").orEmpty()
                                ),
                                "schemaVersion" to "auth-session-v1",
                                "clientVersion" to APP_VERSION,
                                "clientBuild" to APP_BUILD_COMMIT,
                                "serverVersion" to endpoint.productVersion,
                                "serverBuild" to endpoint.buildCommit,
                                "elapsedRequestMs" to (SystemClock.elapsedRealtime() - start),
                            ))
                        clearSession()
                        throw AuthenticationResponseParseException(error)
                    }.getOrThrow()
                } else {
                    error ?: requireNotNull(null)
                    // A 401 can only reach here after the authenticator's single retry also
                    // failed, so the store has already been cleared once.
                    if (response.code == 401 && !authenticationRoute) {
                        clearSession()
                        throw AuthenticationExpiredException()
                    }
                    if (authenticationRoute) {
                        // Maps server error codes to a diagnostic reason; for example
                        // server_locked becomes Locked, and any unlisted code becomes
                        // RequestRejected.
                        val reason = when (error.code) {
                            "invalid_credentials" -> "InvalidCredentials"
                            "rate_limited" -> "RateLimited"
                            "server_locked" -> "Locked"
                            "server_unavailable", "session_unavailable" -> "Unavailable"
                            "authentication_timeout" -> "TimedOut"
                            "invalid_request" -> "InvalidRequest"
                            else -> "RequestRejected"
                        }
                        diagnostics.record("Authentication", "Failed", mapOf(
                            "reason" to reason, "status" to response.code,
                            "code" to error.code,
                        ))
                    }
                    // Any other failure, on any route, is reported with the server's status, code
                    // and message.
                    throw ApiException(response.code, error.code, error.error)
                }
            }
        } catch (error: IOException) {
            // Only authentication routes log transport failures. Only failures that
            // isTimeoutFailure accepts are wrapped in AuthenticationTimeoutException; others are
            // rethrown unchanged.
            if (authenticationRoute) {
                val timeout = isTimeoutFailure(error)
                diagnostics.record("Authentication", if (timeout) "TimedOut" else "TransportFailed", mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to error.javaClass.simpleName,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - start,
                ))
                if (timeout) throw AuthenticationTimeoutException(error) else throw error
            } else throw error
        }
    }

    companion object {
        private const val APP_VERSION = "0.38.1-poc42a"
        private const val APP_BUILD_COMMIT = "73206d4cec1f0db3e9012338de3407599b6a818a"
        /**
         * 262,144 bytes is 256 KiB, the most executeJson reads from any response body.
         */
        private const val AUTH_RESPONSE_LIMIT_BYTES = 262_144
    }
}
