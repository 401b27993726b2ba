/*
 * Test support with two parts: an in-memory JCA provider registered under the name
 * "AndroidKeyStore", and a GreenMail starter. Generator stores each AES key it makes in the shared
 * keys map under the alias taken from its spec, and Store reads that same map, so a key created
 * through KeyGenerator is later found through KeyStore. install must run in each test before
 * anything touches the keystore. startTestMailServer picks free loopback ports for SMTP and IMAP
 * and creates the one user the email tests log in as.
 */
package net.cylarex.phonebridge3

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import java.io.InputStream
import java.net.ServerSocket
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Robolectric has no "AndroidKeyStore" JCA provider; this test-only one keeps AES keys in memory
 * under the alias of the KeyGenParameterSpec, so PhoneEmailStore runs its production path.
 */
object EmailTestKeyStore {
    /**
     * Lives on the object because the JCA creates Store and Generator instances by class name, so
     * only a shared map links them.
     */
    private val keys = HashMap<String, SecretKey>()

    /** Replaced on every install: each Robolectric sandbox has its own class loader. */
    fun install() {
        // Security.addProvider ignores a provider whose name is already installed, so the old one
        // must go first.
        Security.removeProvider("AndroidKeyStore")
        // Drops keys from earlier tests so each test starts with an empty keystore.
        keys.clear()
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "test-only in-memory keystore") {
            init {
                // Registered by class name; the JCA instantiates these nested classes itself,
                // which needs them public with no-argument constructors.
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Loading and storing do nothing: keys exist only in the map for the life of the JVM class
         * loader.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Only secret keys are kept; any other Key type fails the cast.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    class Generator : KeyGeneratorSpi() {
        /**
         * Empty until engineInit receives a spec; a key generated before that is stored under the
         * empty alias.
         */
        private var alias = ""
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Reads the alias by reflection, so any spec exposing getKeystoreAlias works; a spec
            // without it throws NoSuchMethodException.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        /**
         * 32 random bytes make a 256-bit AES key, stored under the alias from the latest init.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }
}

/** GreenMail with plain IMAP and SMTP on free loopback ports and the user me@mail.test / me / secret. */
fun startTestMailServer(): GreenMail {
    // Binds port 0 to learn a free port and closes the socket, leaving the port for GreenMail to
    // bind.
    fun freePort() = ServerSocket(0).use { it.localPort }
    return GreenMail(arrayOf(ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP), ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_IMAP))).apply {
        start()
        // The address, login and password match the PhoneEmailAccount that the email tests save.
        setUser("me@mail.test", "me", "secret")
    }
}
