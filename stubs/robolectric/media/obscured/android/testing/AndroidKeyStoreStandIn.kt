/*
 * Test-time stand-in for the Android Keystore's JCA provider ("AndroidKeyStore"), which Robolectric
 * lacks. Keys are plain in-memory AES keys of this provider instance (not hardware-backed): its
 * KeyGenerator "AES" takes the KeyGenParameterSpec that DeviceCredentialStore builds and keeps a
 * SecretKeySpec under the spec's keystoreAlias; its KeyStore "AndroidKeyStore" reads and deletes
 * them. Tests install it with Security.addProvider(AndroidKeyStoreStandIn()) and remove it with
 * Security.removeProvider("AndroidKeyStore").
 */
package media.obscured.android.testing

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory test stand-in for the Android Keystore") {
    private val secretKeys = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store(secretKeys)
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator(secretKeys)
        })
    }

    class Store(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) =
            require(stream == null) { "The Android Keystore is loaded with load(null)" }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Always null here, unlike the Android Keystore, which reports when the key entry was
         * made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null

        // Keys enter only through the KeyGenerator, as in the Android Keystore.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unused()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unused()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unused()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unused()
    }

    class Generator(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            random?.let { this.random = it }
        }

        /**
         * Only the alias and key size are read from the spec; purposes, block modes, padding and
         * user-authentication rules are ignored, whereas the Android Keystore enforces them. With
         * no size set, this makes 256-bit keys, where the Android Keystore's AES generator
         * defaults to 128.
         */
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator not initialised with a KeyGenParameterSpec" }
            val size = spec.keySize.takeIf { it > 0 } ?: 256
            // A SecretKeySpec exposes its raw bytes through getEncoded, unlike Android Keystore
            // keys, whose material cannot be exported and whose getEncoded gives null.
            return SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES").also { keys[spec.keystoreAlias] = it }
        }

        override fun engineInit(random: SecureRandom?) = unused()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unused()
    }
}

private fun unused(): Nothing = throw UnsupportedOperationException("not used by the app")
