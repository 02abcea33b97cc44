/*
 * Keeps one EC signing key pair in the Android Keystore under a fixed alias and creates it lazily.
 * Both exported functions call ensure() first, so callers need no separate setup step.
 */
package holdings.brirorio.jincore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/** Learner key: P-256 key held in the Android Keystore.
 *  Signatures are ECDSA P-256 / SHA-256. */
object LearnerKey {
    private const val ALIAS = "jin-learner-key-v1"

    /**
     * Opens a new Keystore handle on every call; load(null) must run before the Keystore can be
     * queried.
     */
    private fun ks() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun ensure() {
        // A failed lookup counts as absent, so the code goes on to generate a key instead of
        // throwing here.
        if (runCatching { ks().containsAlias(ALIAS) }.getOrDefault(false)) return
        val gen = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        gen.initialize(
            KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build())
        // The Keystore stores the pair under ALIAS; the returned object is discarded.
        gen.generateKeyPair()
    }

    /** Public key, base64 X.509. */
    fun publicKeyB64(): String {
        ensure()
        val cert = ks().getCertificate(ALIAS)
        return Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
    }

    /** ECDSA P-256 signature (DER) over [text], base64. */
    fun sign(text: String): String {
        ensure()
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(ks().getKey(ALIAS, null) as PrivateKey)
        // toByteArray() encodes as UTF-8, so a verifier must hash the same UTF-8 bytes.
        sig.update(text.toByteArray())
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }
}
