package media.obscured.android.data

import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Names the TLS failure in [error]'s cause chain, or null when it is not a TLS failure.
 * "CertificateRejected" and "PeerUnverified" are verification failures: the server's certificate
 * or name did not match what is trusted.
 */
internal fun tlsFailureReason(error: Throwable): String? {
    val chain = generateSequence(error) { it.cause }.take(12).toList()
    return when {
        chain.any { it is CertificateException } -> "CertificateRejected"
        chain.any { it is SSLPeerUnverifiedException } -> "PeerUnverified"
        chain.any { it is SSLHandshakeException } -> "HandshakeFailed"
        chain.any { it is SSLException } -> "TlsProtocolError"
        else -> null
    }
}
