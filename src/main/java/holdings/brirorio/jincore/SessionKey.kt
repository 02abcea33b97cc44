package holdings.brirorio.jincore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec

/**
 * The identity session signer: an EC P-256 key is generated in the
 * Android Keystore; the private key never exists as extractable bytes.
 *
 * Not biometry-gated (userAuthenticationRequired=false).
 */
internal object SessionKey {
    /**
     * Renaming the alias strands the existing key; ensure() would then generate a fresh one under
     * the new name.
     */
    private const val ALIAS = "jin-session-key-v1"

    /**
     * The Android Keystore takes no stream or password, but load(null) is still required before
     * any lookup.
     */
    private fun ks() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /** Whether the key exists; no side effects. */
    fun exists(): Boolean = try { ks().containsAlias(ALIAS) } catch (e: Exception) { false }

    /** Create the hardware key if absent. Returns whether it exists after. */
    fun ensure(): Boolean = try {
        // An existing key is reused, so its public key stays the same across calls.
        if (!exists()) {
            val gen = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore"
            )
            gen.initialize(
                KeyGenParameterSpec.Builder(
                    ALIAS, KeyProperties.PURPOSE_SIGN
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false) // ungated; see class note
                    .setInvalidatedByBiometricEnrollment(true)
                    .build()
            )
            gen.generateKeyPair()
        }
        true
    } catch (e: Exception) { false }

    /** Base64 X.509 public key, or null. */
    fun publicKeyB64(): String? = try {
        // With no entry under the alias, getCertificate returns null and the exception is caught,
        // giving null.
        Base64.encodeToString(ks().getCertificate(ALIAS).publicKey.encoded, Base64.NO_WRAP)
    } catch (e: Exception) { null }

    /** Base64 ECDSA-SHA256 signature of [text], signed in hardware. */
    fun sign(text: String): String? = try {
        val priv = ks().getKey(ALIAS, null) as java.security.PrivateKey
        val sig = java.security.Signature.getInstance("SHA256withECDSA")
        sig.initSign(priv)
        sig.update(text.toByteArray(Charsets.UTF_8))
        Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    } catch (e: Exception) { null }

    /**
     * Errors are swallowed; call exists() afterwards to see whether the entry is gone.
     */
    fun delete() { try { ks().deleteEntry(ALIAS) } catch (e: Exception) {} }
}
