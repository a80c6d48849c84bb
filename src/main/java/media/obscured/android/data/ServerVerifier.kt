/*
 * Probes a candidate server over HTTPS without credentials and returns a ServerEndpoint only when
 * its public identity document agrees with the certificate presented on the connection. probe
 * checks the address, builds a one-off client around a ProbeTrustManager, fetches the public
 * server document, then closes the client before comparing anything. Diagnostics events are
 * recorded when verification starts, on a mismatch and on success.
 */
package media.obscured.android.data

import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request

class ServerVerifier(private val diagnostics: DiagnosticsStore) {
    suspend fun probe(
        address: ServerAddress,
        hint: DiscoveryHint? = null,
        method: String = "manual",
        timeoutMillis: Long = 25_000,
        proxy: Proxy? = null,
    ): ServerEndpoint = withContext(Dispatchers.IO) {
        val checked = ServerAddress.requirePrivate(address)
        diagnostics.record("Connection", "VerificationStarted", mapOf("method" to method, "host" to checked.host, "port" to checked.port))
        // A fresh trust manager for each probe, so the certificate read after the request comes
        // from this connection only.
        val trust = ProbeTrustManager()
        val base = secureServerClient(diagnostics, trust, proxy)
        // Connect time is capped at 5 seconds, while read and whole-call limits use the full
        // timeout; the default 25000 gives 5000 ms to connect and 25000 ms for reading and for the
        // call.
        val client = base.newBuilder()
            .connectTimeout(minOf(timeoutMillis, 5_000), TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .build()
        val request = Request.Builder().url("${checked.baseUrl}/api/v1/public/server").header("Accept", "application/json").get().build()
        val server = try {
            val response = client.newCall(request).execute()
            response.use {
                if (!it.isSuccessful) throw IncompatibleServerException("This address did not identify a compatible Obscured Media server.")
                val commit = it.header("X-Obscured-Build-Commit")?.takeIf(String::isNotBlank) ?: "unavailable"
                val mode = it.header("X-Obscured-Runtime-Mode")?.takeIf(String::isNotBlank) ?: "unknown"
                // The body is read with a 256 KiB (262144 byte) limit before JSON decoding.
                val body = it.body?.byteStream().readBounded(256 * 1024)
                // Pairs the decoded document with (commit, mode), read below as server.first and
                // server.second.
                responseJson.decodeFromString<PublicServer>(body.decodeToString()) to Pair(commit, mode)
            }
        } finally {
            // Runs on failure too, so no call from this client outlives a thrown exception.
            client.dispatcher.cancelAll()
            // Drop any connections and pooled TLS state opened by this unauthenticated probe.
            client.connectionPool.evictAll()
        }
        val presented = trust.certificate ?: throw IncompatibleServerException("The server did not provide a usable identity certificate.")
        val presentedFingerprint = displayFingerprint(presented.encoded)
        val presentedPublic = displayFingerprint(presented.publicKey.encoded)
        val fingerprintRegex = Regex("^[0-9a-f]{32}$")
        // Accepts only API major 1, state Running, direct play without transcoding, and a
        // 32-character lowercase hex serverId. Both fingerprints must match the presented
        // certificate, ignoring case, and any discovery hint must name the same serverId and
        // apiMajor.
        if (server.first.apiMajor != 1 || server.first.state != "Running" || !server.first.capabilities.directPlay || server.first.capabilities.transcoding ||
            server.first.serverId.length != 32 || !fingerprintRegex.matches(server.first.serverId) ||
            !presentedFingerprint.equals(server.first.currentCertificateFingerprint, true) ||
            !presentedPublic.equals(server.first.serverIdentityFingerprint, true) ||
            (hint != null && (hint.serverId != server.first.serverId || hint.apiMajor != server.first.apiMajor))
        ) {
            diagnostics.record("Connection", "VerificationFailed", mapOf("errorCategory" to "IdentityOrCompatibilityMismatch"))
            throw IncompatibleServerException("The server identity or compatibility check did not match.")
        }
        // The SPKI pin comes from the certificate actually presented, not from the fingerprints
        // the server reported.
        ServerEndpoint(
            serverId = server.first.serverId,
            friendlyName = server.first.friendlyName,
            host = checked.host,
            port = checked.port,
            baseUrl = checked.baseUrl,
            spkiPin = spkiPin(presented),
            identityFingerprint = server.first.serverIdentityFingerprint,
            certificateFingerprint = server.first.currentCertificateFingerprint,
            productVersion = server.first.productVersion,
            buildCommit = server.second.first,
            runtimeMode = server.second.second,
            discoveryMethod = method,
        ).also {
            diagnostics.record("Connection", "VerificationSucceeded", mapOf("serverId" to it.serverId, "method" to method, "productVersion" to it.productVersion, "buildCommit" to it.buildCommit))
        }
    }

}
