/*
 * Builds OkHttp clients for talking to a server, starting from a shared base with fixed timeouts,
 * no response cache and per-call diagnostics. secureServerClient adds an optional proxy and TLS
 * that trusts only the given trust manager, and playbackClient takes an existing client and
 * removes its call timeout. The file also computes SHA-256 fingerprints for display and pinning,
 * reads bodies up to a byte limit, and holds a Json setup that rejects unknown keys.
 */
package media.obscured.android.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Proxy
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

private const val AUTHENTICATION_TIMEOUT_MILLIS = 12_000L

/**
 * Derives a client without an overall call timeout, so long-running media streams are not cut off.
 */
fun playbackClient(apiClient: OkHttpClient): OkHttpClient = apiClient.newBuilder()
    .callTimeout(0, TimeUnit.MILLISECONDS)
    .build()

/**
 * Walks the cause chain until a null cause. It returns true if any link is a
 * SocketTimeoutException, or has the simple class name exactly InterruptedIOException.
 */
internal fun Throwable.isTimeoutFailure(): Boolean = generateSequence(this) { current ->
    current.cause
}.any { error ->
    error is SocketTimeoutException || error.javaClass.simpleName == "InterruptedIOException"
}

private const val MAX_JSON_RESPONSE = 256 * 1024
private const val MAX_IMAGE_RESPONSE = 128 * 1024 * 1024
private const val MAX_THUMBNAIL_RESPONSE = 8 * 1024 * 1024
internal val JSON_MEDIA_TYPE = "application/json".toMediaType()

/**
 * No response cache, 5 s to connect, 15 s per read or write, and 25 s for the whole call, with a
 * new SafeNetworkEventListener made for each call.
 */
private fun baseClient(diagnostics: DiagnosticsStore): OkHttpClient.Builder =
    OkHttpClient.Builder()
        .cache(null)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .eventListenerFactory { SafeNetworkEventListener(diagnostics) }

/**
 * Builds a client whose TLS connections are trusted only through the given trust manager.
 */
internal fun secureServerClient(
    diagnostics: DiagnosticsStore,
    trustManager: X509TrustManager,
    proxy: Proxy? = null,
): OkHttpClient {
    val builder = baseClient(diagnostics)
    if (proxy != null) builder.proxy(proxy)
    return builder
        .sslSocketFactory(sslContext(trustManager).socketFactory, trustManager)
        .build()
}

/**
 * Null key managers mean no client certificate is offered, and null randomness selects the default
 * source.
 */
private fun sslContext(trustManager: X509TrustManager): SSLContext =
    SSLContext.getInstance("TLS").also { context ->
        context.init(null, arrayOf<TrustManager>(trustManager), null)
    }

/** Colon-delimited uppercase hex SHA-256 fingerprint for display. */
fun displayFingerprint(value: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value)
    // Masking with 0xFF keeps a negative byte to two digits: byte -1 gives FF, not FFFFFFFF.
    return digest.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
}

/** SHA-256 pin of the certificate's public key (SPKI), so it stays the same for the same key. */
fun spkiPin(certificate: X509Certificate): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded)
    // Standard Base64 with padding turns the 32-byte digest into 44 characters after the prefix.
    return "sha256/" + Base64.getEncoder().encodeToString(digest)
}

/** Reads a response body without an unbounded allocation. */
internal fun InputStream?.readBounded(maximum: Int): ByteArray {
    val input = requireNotNull(this) { "The server returned no response body." }
    val output = ByteArrayOutputStream(minOf(maximum, DEFAULT_BUFFER_SIZE * 4))
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 2)
    var total = 0
    while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        total += count
        // The total is checked before writing, so with maximum 10 and reads of 8 then 4, the
        // second read throws at total 12.
        require(total <= maximum) { "The server response was too large." }
        output.write(buffer, 0, count)
    }
    return output.toByteArray()
}

/**
 * Unknown keys fail decoding, and null properties are omitted when encoding. Missing nullable
 * properties decode as null, and default values are written.
 */
internal val strictJson = Json {
    ignoreUnknownKeys = false
    explicitNulls = false
    encodeDefaults = true
}
