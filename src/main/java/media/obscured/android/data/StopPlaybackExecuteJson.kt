/*
 * Runs a prepared OkHttp request synchronously and turns its JSON body into a string-to-boolean
 * map, recording authentication diagnostics along the way. invoke starts the call, gives
 * authentication routes their own call timeout and turns transport timeouts into
 * AuthenticationTimeoutException. handle reads a bounded body, decodes an ErrorResponse for
 * non-2xx statuses, and either returns the decoded map or throws. It shares state held on the api
 * object: a once-only first-protected-request flag, the session activity lease renewed on
 * authenticated success, and the session cleared on 401s and on unparseable authentication
 * responses.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.Response

private class UnauthenticatedJsonRawRequest(
  private val authenticationRoute: Boolean,
  private val request: Request,
  private val api: AuthenticatedServerApi,
) {
  suspend operator fun invoke(): Map<String, Boolean> {
    val started = SystemClock.elapsedRealtime()
    // The compareAndSet is evaluated last, so authentication-route or unauthorized requests never
    // consume the flag; only one request that carries Authorization sees true, and every later
    // caller sees false.
    val firstProtectedObserved =
      !authenticationRoute &&
        request.header("Authorization") != null &&
        api.firstProtectedRequestPending.compareAndSet(true, false)
    val call = api.client.newCall(request)
    if (authenticationRoute) {
      // This deadline covers the whole call, including reading the body inside use, not just
      // connecting.
      call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // This is set only once execute returns, so the diagnostics can tell an IOException thrown
    // while reading or handling the response apart from one thrown before any response arrived.
    var responseReceived = false
    try {
      return call.execute().use { response ->
        responseReceived = true
        handle(response, started, firstProtectedObserved)
      }
    } catch (error: IOException) {
      if (authenticationRoute) {
        val timeout = error.isTimeoutFailure()
        api.diagnostics.record(
          category = "Authentication",
          name = if (timeout) "TimedOut" else "TransportFailed",
          details = mapOf(
            "responseReceived" to responseReceived,
            "errorCategory" to error::class.java.simpleName,
            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
          ),
        )
        if (timeout) {
          throw AuthenticationTimeoutException(cause = error)
        }
      }
      // Non-timeout failures, and every failure on other routes, propagate unchanged.
      throw error
    }
  }

  @Suppress("CyclomaticComplexMethod")
  private fun handle(
    response: Response,
    started: Long,
    firstProtectedObserved: Boolean,
  ): Map<String, Boolean> {
    // The body is capped at 256 KiB and read once, because both the error decoding and the success
    // decoding below use the same text.
    val body = response.body?.byteStream().readBounded(256 * 1024)
    val bodyText = body.decodeToString()
    val error = if (!response.isSuccessful) {
      // An undecodable error body falls back to a default ErrorResponse, so the failure paths
      // below still get a value.
      runCatching { responseJson.decodeFromString<ErrorResponse>(bodyText) }
        .getOrDefault(ErrorResponse())
    } else {
      null
    }
    if (authenticationRoute) {
      api.diagnostics.record(
        category = "Authentication",
        name = "Response",
        details = mapOf(
          "responseReceived" to true,
          "status" to response.code,
          "contentType" to (response.header("Content-Type") ?: ""),
          "bodyLength" to body.size,
          "code" to (error?.code ?: "success"),
          "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
          "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
        ),
      )
    }
    if (firstProtectedObserved) {
      api.diagnostics.record(
        category = "Authentication",
        name = "FirstProtectedRequest",
        details = mapOf(
          "path" to request.url.encodedPath,
          "status" to response.code,
          "code" to (error?.code ?: "success"),
          "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
        ),
      )
    }
    if (response.isSuccessful) {
      // Only authenticated requests on non-authentication routes renew the activity lease.
      if (!authenticationRoute && request.header("Authorization") != null) {
        api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
      }
      return runCatching {
        responseJson.decodeFromString<Map<String, Boolean>>(bodyText)
      }.getOrElse { parseError ->
        if (!authenticationRoute) {
          throw parseError
        }
        val parseDetails = safeResponseParseDetails(parseError, bodyText)
        api.diagnostics.record(
          category = "Authentication",
          name = "ResponseParseFailed",
          details = parseDetails + mapOf(
            "responseReceived" to true,
            "status" to response.code,
            "bodyLength" to body.size,
            "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
            "schemaVersion" to "auth-session-v1",
            "clientVersion" to "0.38.1-poc42a",
            "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
            "serverVersion" to api.endpoint.productVersion,
            "serverBuild" to api.endpoint.buildCommit,
            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
          ),
        )
        api.clearSession()
        throw AuthenticationResponseParseException(cause = parseError)
      }
    }

    // This is reached only for non-2xx responses, where error was always assigned, so it cannot
    // fail.
    val failure = requireNotNull(error)
    // A 401 on the authentication route is not treated as an expired session; it falls through to
    // the reason mapping below.
    if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED && !authenticationRoute) {
      api.clearSession()
      throw AuthenticationExpiredException()
    }
    if (authenticationRoute) {
      // For example, code "rate_limited" is logged as "RateLimited", and any unlisted code,
      // including a defaulted one, becomes "RequestRejected".
      val reason = when (failure.code) {
        "invalid_credentials" -> "InvalidCredentials"
        "rate_limited" -> "RateLimited"
        "server_locked" -> "Locked"
        "session_unavailable" -> "Unavailable"
        "authentication_timeout" -> "TimedOut"
        "server_unavailable" -> "Unavailable"
        "invalid_request" -> "InvalidRequest"
        else -> "RequestRejected"
      }
      api.diagnostics.record(
        category = "Authentication",
        name = "Failed",
        details = mapOf(
          "reason" to reason,
          "status" to response.code,
          "code" to failure.code,
        ),
      )
    }
    throw ApiException(response.code, failure.code, failure.error)
  }
}
