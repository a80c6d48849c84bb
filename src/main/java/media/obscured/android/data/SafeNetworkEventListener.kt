/*
 * Turns OkHttp call lifecycle callbacks into diagnostics records for DNS, connect, TLS,
 * cast-session requests and "/stream" range traffic. The mutable fields carry state from earlier
 * callbacks to later ones: callStart resets the handshake flag and sets the stream flag, the start
 * callbacks stamp times that the matching end or failure callbacks subtract, and requestHeadersEnd
 * refreshes the stream flag. Requests tagged with CastRequestTrace also get their trace flags and
 * server headers written back to that trace as the call progresses. Each elapsed time uses
 * SystemClock.elapsedRealtime and is clamped at zero.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * Diagnostics-oriented event listener for request lifecycle visibility.
 */
class SafeNetworkEventListener(private val diagnostics: DiagnosticsStore) : EventListener() {
    /**
     * Start of the current call, read by responseBodyStart to compute requestToBodyMs.
     */
    private var callStartedMs = 0L
    /**
     * True when the request path ends with "/stream", so "/media/42/stream" counts but
     * "/stream/42" does not; it switches on the Stream records and the Stream category for
     * failures.
     */
    private var stream = false
    private var dnsStartedMs = 0L
    private var connectStartedMs = 0L
    /**
     * Set by secureConnectStart and cleared by callStart, so it stays false when the call runs on
     * a pooled connection without a new TLS handshake.
     */
    private var handshakeObserved = false

    override fun callStart(call: Call) {
        callStartedMs = SystemClock.elapsedRealtime()
        handshakeObserved = false
        // The flag is set here so that a failure before requestHeadersEnd still reports under the
        // right category.
        stream = call.request().url.encodedPath.endsWith("/stream")
        call.request().tag(CastRequestTrace::class.java)?.let { trace ->
            diagnostics.record(
                category = "CastingSession",
                name = "CastSessionRequestDispatchStarted",
                details = trace.castTraceDetails()
            )
        }
    }

    override fun dnsStart(call: Call, domainName: String) {
        dnsStartedMs = SystemClock.elapsedRealtime()
        diagnostics.record(
            category = "Network",
            name = "DnsStarted",
            details = requestDetails(call.request())
        )
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        diagnostics.record(
            category = "Network",
            name = "DnsCompleted",
            details = requestDetails(call.request()) + mapOf(
                "addressCount" to inetAddressList.size,
                "elapsedMs" to (SystemClock.elapsedRealtime() - dnsStartedMs).coerceAtLeast(0L)
            )
        )
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        connectStartedMs = SystemClock.elapsedRealtime()
        diagnostics.record(
            category = "Network",
            name = "ConnectStarted",
            details = requestDetails(call.request()) + mapOf(
                "route" to (if (proxy.type() == Proxy.Type.DIRECT) "direct" else "proxy")
            )
        )
    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) {
        diagnostics.record(
            category = "Network",
            name = "ConnectCompleted",
            details = requestDetails(call.request()) + mapOf(
                "route" to (if (proxy.type() == Proxy.Type.DIRECT) "direct" else "proxy"),
                "protocol" to (protocol?.toString() ?: "unknown"),
                "elapsedMs" to (SystemClock.elapsedRealtime() - connectStartedMs).coerceAtLeast(0L)
            )
        )
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {
        diagnostics.record(
            category = "Network",
            name = "ConnectFailed",
            details = requestDetails(call.request()) + mapOf(
                "route" to (if (proxy.type() == Proxy.Type.DIRECT) "direct" else "proxy"),
                "protocol" to (protocol?.toString() ?: "unknown"),
                "errorCategory" to ioe::class.java.simpleName,
                "elapsedMs" to (SystemClock.elapsedRealtime() - connectStartedMs).coerceAtLeast(0L)
            )
        )
    }

    override fun secureConnectStart(call: Call) {
        handshakeObserved = true
        diagnostics.record(
            category = "Tls",
            name = "HandshakeStarted",
            details = requestDetails(call.request())
        )
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        // Any exception while reading the peer certificates becomes null, so the success record is
        // still written without a fingerprint.
        val certificate = runCatching {
            handshake?.peerCertificates?.firstOrNull()
        }.getOrNull()
        // A LinkedHashMap keeps the request details first and the TLS fields after them in the
        // order they are added; the TLS fields are stored as null when the handshake is null.
        val details = LinkedHashMap<String, Any?>(requestDetails(call.request()))
        details["tlsVersion"] = handshake?.tlsVersion?.javaName
        details["cipherSuite"] = handshake?.cipherSuite?.javaName
        // The fingerprint is only included when it could be computed and is non-empty.
        runCatching {
            certificate?.encoded?.let(::displayFingerprint)
        }.getOrNull()?.takeIf(String::isNotEmpty)?.let { fingerprint ->
            details["peerCertificateFingerprint"] = fingerprint
        }
        diagnostics.record(
            category = "Tls",
            name = "HandshakeSucceeded",
            details = details
        )
    }

    override fun requestHeadersStart(call: Call) {
        // An HTTPS request that reaches its headers without secureConnectStart since callStart is
        // logged as running on a reused connection.
        if (!handshakeObserved && call.request().isHttps) {
            diagnostics.record(
                category = "Network",
                name = "ConnectionReused",
                details = requestDetails(call.request())
            )
        }
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        // This is recomputed from the request that is actually sent, which OkHttp passes in here
        // and which can differ from call.request(), for example on a redirect.
        stream = request.url.encodedPath.endsWith("/stream")
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            trace.requestHeadersSent.set(true)
            diagnostics.record(
                category = "CastingSession",
                name = "CastSessionRequestSent",
                details = trace.castTraceDetails() + mapOf(
                    "requestHeadersSent" to true
                )
            )
        }
        if (stream) {
            diagnostics.record(
                category = "Stream",
                name = "RangeRequest",
                details = mapOf(
                    "range" to (request.header("Range") ?: "full"),
                    "method" to request.method,
                    "path" to diagnosticRequestPath(request.url.encodedPath)
                )
            )
        }
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        response.request.tag(CastRequestTrace::class.java)?.let { trace ->
            trace.responseHeadersReceived.set(true)
            // A missing header is stored as an empty string, so castSessionIdReceived below is
            // false for it.
            trace.serverRequestId = response.header("X-Obscured-Request-ID").orEmpty()
            trace.castSessionId = response.header("X-Obscured-Cast-Session-ID").orEmpty()
            diagnostics.record(
                category = "CastingSession",
                name = "CastSessionResponseReceived",
                details = trace.castTraceDetails() + mapOf(
                    "status" to response.code,
                    "responseHeadersReceived" to true,
                    "castSessionIdReceived" to trace.castSessionId.isNotBlank()
                )
            )
        }
        if (stream) {
            diagnostics.record(
                category = "Stream",
                name = "RangeResponse",
                details = mapOf(
                    "status" to response.code,
                    "contentRange" to (response.header("Content-Range") ?: "full"),
                    "contentLength" to (response.header("Content-Length") ?: "unknown")
                )
            )
        }
    }

    override fun responseBodyStart(call: Call) {
        if (stream) {
            // This runs once per body start for stream calls, paired with a record that measures
            // from callStart; for example, callStart at 500 ms and body at 1700 ms gives 1200.
            diagnostics.recordStreamFirstByte()
            diagnostics.record(
                category = "Stream",
                name = "ResponseBodyStarted",
                details = mapOf(
                    "requestToBodyMs" to (SystemClock.elapsedRealtime() - callStartedMs).coerceAtLeast(0L)
                )
            )
        }
    }

    override fun callFailed(call: Call, ioe: IOException) {
        val request = call.request()
        // For cast-traced calls, the trace flags show how far the exchange got, such as headers
        // sent but no response yet, along with whether the call was cancelled.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            diagnostics.recordException(
                category = "CastingSession",
                name = "CastSessionRequestNetworkFailed",
                error = ioe,
                details = trace.castTraceDetails() + mapOf(
                    "requestHeadersSent" to trace.requestHeadersSent.get(),
                    "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                    "cancelled" to call.isCanceled()
                )
            )
        }
        val tlsReason = tlsFailureReason(ioe)
        // The TLS failure record is added only when tlsFailureReason classifies the exception.
        // Otherwise only the generic record below is written, with a null tlsReason.
        if (tlsReason != null) {
            diagnostics.record(
                category = "Tls",
                name = "HandshakeFailed",
                details = requestDetails(request) + mapOf(
                    "reason" to tlsReason,
                    "errorCategory" to ioe::class.java.simpleName
                )
            )
        }
        diagnostics.record(
            category = if (stream) "Stream" else "Network",
            name = "RequestFailed",
            details = requestDetails(request) + mapOf(
                "errorCategory" to ioe::class.java.simpleName,
                "tlsReason" to tlsReason
            )
        )
    }
}
