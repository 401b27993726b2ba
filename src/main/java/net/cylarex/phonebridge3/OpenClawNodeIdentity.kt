package net.cylarex.phonebridge3

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object OpenClawNodeIdentity {
    private const val PREFS = "openclaw_node_identity_v1"
    private const val PRIVATE_SEED = "private_seed"

    data class Identity(
        val deviceId: String,
        val publicKey: String,
        private val privateSeed: ByteArray,
    ) {
        fun sign(payload: String): String {
            val signer = Ed25519Signer().apply {
                // The seed is the raw 32-byte private key, read from offset 0.
                init(true, Ed25519PrivateKeyParameters(privateSeed, 0))
                val bytes = payload.toByteArray(Charsets.UTF_8)
                update(bytes, 0, bytes.size)
            }
            return b64(signer.generateSignature())
        }
    }

    // Synchronized: Chat and Agents connect at once on first use, and two threads creating a seed
    // each would leave the gateway's token bound to a key that is then overwritten.
    @Synchronized
    fun loadOrCreate(context: Context): Identity {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing, undecodable or wrongly sized seed is replaced by a fresh one.
        val seed = prefs.getString(PRIVATE_SEED, null)
            ?.let { runCatching { decode(it) }.getOrNull() }
            ?.takeIf { it.size == Ed25519PrivateKeyParameters.KEY_SIZE }
            ?: Ed25519PrivateKeyParameters(SecureRandom()).encoded.also { created ->
                prefs.edit().putString(PRIVATE_SEED, b64(created)).commit()
            }
        // The device id is the lowercase hex SHA-256 of the raw 32-byte public key, giving 64
        // characters; it stays fixed as long as the stored seed does.
        val publicKey = Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
        val digest = MessageDigest.getInstance("SHA-256").digest(publicKey)
        val deviceId = digest.joinToString("") { "%02x".format(it) }
        return Identity(
            deviceId = deviceId,
            publicKey = b64(publicKey),
            privateSeed = seed,
        )
    }

    /**
     * Encode and decode must use the same flags; 32 bytes become 43 unpadded characters and a
     * 64-byte signature 86.
     */
    private fun b64(value: ByteArray): String =
        Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private fun decode(value: String): ByteArray =
        Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
