// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: a key store
// and an AES key generator taking KeyGenParameterSpec, with the keys kept in memory. The tests and
// the start command install it; the app never does.
package standin.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandin {
    const val NAME = "AndroidKeyStore"

    internal val keys = ConcurrentHashMap<String, SecretKey>()

    /** Call before the application is created (e.g. in @BeforeClass): its onCreate opens the store. */
    @JvmStatic
    fun install() {
        val current = Security.getProvider(NAME)
        if (current is AndroidKeyStoreProvider) return
        // One installed from another class loader (another Robolectric sandbox) knows another
        // KeyGenParameterSpec class, so it is replaced.
        if (current != null) Security.removeProvider(NAME)
        Security.addProvider(AndroidKeyStoreProvider())
    }
}

class AndroidKeyStoreProvider : Provider(AndroidKeyStoreStandin.NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
    init {
        putService(object : Service(this, "KeyStore", AndroidKeyStoreStandin.NAME, InMemoryKeyStoreSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = InMemoryKeyStoreSpi()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesKeyGeneratorSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesKeyGeneratorSpi()
        })
    }
}

class InMemoryKeyStoreSpi : KeyStoreSpi() {
    /**
     * Both arguments are ignored here, whereas the real AndroidKeyStore throws
     * IllegalArgumentException for a non-null stream or password.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = AndroidKeyStoreStandin.keys[alias]

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?): Unit = unsupported()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?): Unit = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate): Unit = unsupported()
    override fun engineDeleteEntry(alias: String): Unit = unsupported()
    override fun engineAliases(): Enumeration<String> = unsupported()
    override fun engineContainsAlias(alias: String): Boolean = unsupported()
    override fun engineSize(): Int = unsupported()
    override fun engineIsKeyEntry(alias: String): Boolean = unsupported()
    override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()
    override fun engineGetCertificateAlias(cert: Certificate): String? = unsupported()
    override fun engineStore(stream: OutputStream?, password: CharArray?): Unit = unsupported()
}

class AesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }

    override fun engineInit(random: SecureRandom?): Unit = unsupported()
    override fun engineInit(keysize: Int, random: SecureRandom?): Unit = unsupported()

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "KeyGenerator not initialised" }
        // An unset key size gives 256 bits here, where the real AES generator defaults to 128, and
        // the spec's purposes, modes and paddings go unenforced, unlike on a device.
        val bytes = ByteArray((spec.keySize.takeIf { it > 0 } ?: 256) / 8).also { SecureRandom().nextBytes(it) }
        // getEncoded returns these bytes, unlike a real AndroidKeyStore key, which gives null.
        return SecretKeySpec(bytes, "AES").also { AndroidKeyStoreStandin.keys[spec.keystoreAlias] = it }
    }
}

private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the app")
