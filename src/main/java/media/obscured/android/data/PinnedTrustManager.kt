package media.obscured.android.data

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Trusts only a currently valid server certificate whose public key has the given SPKI pin
 * ("sha256/" + Base64, as made by spkiPin), so a renewed certificate for the same key still passes.
 */
internal class PinnedTrustManager(private val pin: String) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("Client trust is unsupported")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val leaf = chain?.firstOrNull() ?: throw CertificateException("Missing server certificate")
        leaf.checkValidity()
        if (spkiPin(leaf) != pin) throw CertificateException("Server public key does not match the pinned identity")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
