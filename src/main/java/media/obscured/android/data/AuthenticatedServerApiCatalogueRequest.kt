/*
 * Sends one prepared OkHttp request through the shared api client and turns the reply into a
 * CataloguePage or a thrown exception. execute runs the call and handles transport failures, while
 * processResponse reads the body once into bytes, decodes either the page or an ErrorResponse, and
 * records diagnostics. The authenticationRoute flag switches behaviour: authentication calls get a
 * per-call timeout, timeout mapping and parse-failure diagnostics, while other calls clear the
 * session on a 401. The first-protected-request flag, the session activity lease and the session
 * itself are shared through api.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.Response

internal class AuthenticatedServerApiCatalogueRequest(
    private val authenticationRoute: Boolean,
    private val request: Request,
    private val api: AuthenticatedServerApi
) {
    suspend fun execute(): CataloguePage {
        val elapsedStartedAt = SystemClock.elapsedRealtime()
        // compareAndSet means only one non-authentication request carrying an Authorization header
        // claims the first-protected marker, even when requests run at the same time.
        // Short-circuiting means authentication requests and requests without the header never
        // consume the flag.
        val firstProtectedRequest = !authenticationRoute &&
            request.header("Authorization") != null &&
            api.firstProtectedRequestPending.compareAndSet(true, false)
        val call = api.client.newCall(request)
        if (authenticationRoute) {
            // Only authentication calls get the whole-call timeout from api; other calls keep the
            // client's settings.
            call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        // Set inside use, so the transport diagnostic can tell a failure before any response from
        // one raised while the response was being handled.
        var responseReceived = false
        return try {
            call.execute().use { response ->
                responseReceived = true
                response.processResponse(elapsedStartedAt, firstProtectedRequest)
            }
        } catch (error: IOException) {
            if (authenticationRoute) {
                val timeout = error.isTimeoutFailure()
                api.diagnostics.record(
                    "Authentication",
                    if (timeout) "TimedOut" else "TransportFailed",
                    mapOf(
                        "responseReceived" to responseReceived,
                        "errorCategory" to error::class.java.simpleName,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - elapsedStartedAt
                    )
                )
                // Only timeouts on the authentication route become AuthenticationTimeoutException;
                // other IOExceptions, and every IOException on other routes, are rethrown
                // unchanged.
                if (timeout) throw AuthenticationTimeoutException(error)
            }
            throw error
        }
    }

    private fun Response.processResponse(
        elapsedStartedAt: Long,
        firstProtectedRequest: Boolean
    ): CataloguePage {
        val bytes = body?.byteStream().readBounded(262144)
        val errorResponse = if (isSuccessful) {
            null
        } else {
            // An unreadable error body falls back to a default ErrorResponse, so the failure
            // branch still has a code to report.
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
                    "status" to code,
                    "contentType" to header("Content-Type").orEmpty(),
                    "bodyLength" to bytes.size,
                    "code" to (errorResponse?.code ?: "success"),
                    "requestId" to header("X-Obscured-Request-ID").orEmpty(),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - elapsedStartedAt
                )
            )
        }
        if (firstProtectedRequest) {
            api.diagnostics.record(
                "Authentication",
                "FirstProtectedRequest",
                mapOf(
                    "path" to this@AuthenticatedServerApiCatalogueRequest.request.url.encodedPath,
                    "status" to code,
                    "code" to (errorResponse?.code ?: "success"),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - elapsedStartedAt
                )
            )
        }
        if (isSuccessful) {
            // Only successful protected calls mark session activity, and this happens before the
            // body is decoded, so activity is recorded even if decoding then fails.
            if (!authenticationRoute &&
                this@AuthenticatedServerApiCatalogueRequest.request.header("Authorization") != null
            ) {
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            return runCatching {
                responseJson.decodeFromString<CataloguePage>(bytes.decodeToString())
            }.getOrElse { error ->
                if (!authenticationRoute) throw error
                val safeDetails = safeResponseParseDetails(error, bytes.decodeToString())
                api.diagnostics.record(
                    "Authentication",
                    "ResponseParseFailed",
                    safeDetails + mapOf(
                        "responseReceived" to true,
                        "status" to code,
                        "bodyLength" to bytes.size,
                        "requestId" to header("X-Obscured-Request-ID").orEmpty(),
                        "schemaVersion" to "auth-session-v1",
                        "clientVersion" to "0.38.1-poc42a",
                        "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                        "serverVersion" to api.endpoint.productVersion,
                        "serverBuild" to api.endpoint.buildCommit,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - elapsedStartedAt
                    )
                )
                api.clearSession()
                throw AuthenticationResponseParseException(error)
            }
        } else {
            // This cannot fail, because errorResponse is non-null for every unsuccessful status.
            val error = requireNotNull(errorResponse)
            // A 401 on a protected route ends the session and throws
            // AuthenticationExpiredException instead of ApiException; a 401 on the authentication
            // route falls through to the Failed diagnostic.
            if (code == 401 && !authenticationRoute) {
                api.clearSession()
                throw AuthenticationExpiredException()
            }
            if (authenticationRoute) {
                api.diagnostics.record(
                    "Authentication",
                    "Failed",
                    mapOf(
                        "reason" to when (error.code) {
                            "invalid_credentials" -> "InvalidCredentials"
                            "rate_limited" -> "RateLimited"
                            "server_locked" -> "Locked"
                            "authentication_timeout" -> "TimedOut"
                            "server_unavailable", "session_unavailable" -> "Unavailable"
                            "invalid_request" -> "InvalidRequest"
                            else -> "RequestRejected"
                        },
                        "status" to code,
                        "code" to error.code
                    )
                )
            }
            throw ApiException(code, error.code, error.error)
        }
    }
}
