/*
 * Checks only the first certificate of a server chain, which must be within its validity dates and
 * signed by its own key, and client certificates are always refused.
 */
package media.obscured.android.data

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/**
 * Accepts a currently valid self-signed server certificate and remembers it.
 */
internal class ProbeTrustManager : X509TrustManager {
    @Volatile
    var certificate: X509Certificate? = null
        private set

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("Client trust is unsupported")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val leaf = chain?.firstOrNull() ?: throw CertificateException("Missing server certificate")
        leaf.checkValidity()
        // A failed signature check is rethrown as a CertificateException that keeps the cause, so
        // the handshake fails.
        leaf.runCatching { verify(publicKey) }
            .onFailure { throw CertificateException("Server certificate is not self-signed", it) }
        // This is set only after both checks pass, and @Volatile lets other threads see the latest
        // leaf.
        certificate = leaf
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
