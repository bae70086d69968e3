// Stand-in for Android's "AndroidKeyStore" security provider (the device's key store service),
// which the Robolectric host lacks. It keeps RSA key pairs for the run, in memory, under the alias
// of the KeyGenParameterSpec they were made with, and hands them out as the platform provider
// does: KeyStore.getCertificate(alias).publicKey and getEntry(alias, null) as a PrivateKeyEntry.
// The host installs it once before the app starts: AndroidKeyStoreProvider.install().
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "RSA key pairs kept for the run") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias = ""
        private var keySize = 2048

        override fun initialize(keysize: Int, random: SecureRandom?) {
            keySize = keysize
        }

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) keySize = spec.keySize
        }

        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(keySize)
            return generator.generateKeyPair().also { pairs[alias] = it }
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineAliases() = Collections.enumeration(pairs.keys.toList())
        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias)
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = pairs.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificateAlias(cert: Certificate) = pairs.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        /**
         * Gives the time of the call, unlike the platform key store, which gives the time the
         * entry was made.
         */
        override fun engineGetCreationDate(alias: String) = if (pairs.containsKey(alias)) Date() else null
        override fun engineDeleteEntry(alias: String) {
            pairs.remove(alias)
        }
        /**
         * Importing a key is refused here, unlike the platform key store, which can store a given
         * key under the alias.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw KeyStoreException("keys are made by the generator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw KeyStoreException("keys are made by the generator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("keys are made by the generator")

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            pairs[alias]?.let { KeyStore.PrivateKeyEntry(it.private, engineGetCertificateChain(alias)) }
    }

    /** The certificate the key store shows for a pair: it carries the public key only. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * Unlike the platform key store, whose certificates are X509Certificate objects, this one
         * is not; its encoding is the bare public key and verify never throws.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) {}
        override fun verify(key: PublicKey?, sigProvider: String?) {}
        override fun toString() = "certificate of ${key.algorithm} public key"
        override fun getPublicKey() = key
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val pairs = ConcurrentHashMap<String, KeyPair>()

        @JvmStatic
        fun install() {
            // The provider is the JVM's, and each Robolectric sandbox loads its own Android classes:
            // the running sandbox's provider takes the place of an earlier one.
            if (Security.getProvider(NAME)?.javaClass != AndroidKeyStoreProvider::class.java) {
                Security.removeProvider(NAME)
                Security.addProvider(AndroidKeyStoreProvider())
            }
        }
    }
}
