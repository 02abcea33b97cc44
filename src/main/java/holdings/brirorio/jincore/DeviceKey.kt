package holdings.brirorio.jincore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * The device's identity in hardware. One P-256 key per device, generated in the Android
 * Keystore and held there. The same key is the attestation subject, see [attestationChainDer].
 *
 * Setting: user-authentication required per use with a brief validity window, so one
 * authorization covers a short burst of operations; biometric re-enrollment does not
 * invalidate it.
 */
object DeviceKey {

    /**
     * Every method finds the key by this alias, so changing it leaves existing keys unreachable
     * and exists() reports false.
     */
    private const val ALIAS = "jin-device-key-v1"
    /**
     * An AndroidKeyStore instance must be loaded with a null parameter before use; each call
     * builds and loads a fresh one.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Any keystore error reads as "no key", so ensure() would then try to generate one.
     */
    fun exists(): Boolean = try { keyStore().containsAlias(ALIAS) } catch (e: Exception) { false }

    /** Generate (or no-op if present) the device key. No attestation. */
    fun ensure() {
        // Returns without probing health, so an invalidated key stays until recoverIfInvalidated()
        // replaces it.
        if (exists()) return
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        gen.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                // Authorizes a burst of operations instead of a prompt per signature.
                .setUserAuthenticationValidityDurationSeconds(300)
                .setInvalidatedByBiometricEnrollment(false)
                .build()
        )
        gen.generateKeyPair()
    }

    /** Public half, Base64-SPKI (NO_WRAP) — the on-wire `devicePub`. */
    fun publicKeyB64(): String =
        Base64.encodeToString(keyStore().getCertificate(ALIAS)!!.publicKey.encoded, Base64.NO_WRAP)

    /**
     * (Re)generate the key WITH attestation bound to [challengeB64].
     * Destroys any prior key of the same alias.
     */
    fun regenerateAttested(challengeB64: String) {
        val ks = keyStore()
        // Deleting first lets the attested key take the alias instead of keeping the older entry.
        try { ks.deleteEntry(ALIAS) } catch (e: Exception) { /* absent — fine */ }
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        gen.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(Base64.decode(challengeB64, Base64.DEFAULT))
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationValidityDurationSeconds(300)
                .build()
        )
        gen.generateKeyPair()
    }

    /**
     * Attestation certificate chain (leaf first) DER-encoded. Empty if unavailable.
     */
    fun attestationChainDer(): List<ByteArray> = try {
        // A missing entry (null chain) and any keystore error both give an empty list.
        keyStore().getCertificateChain(ALIAS)?.map { it.encoded } ?: emptyList()
    } catch (e: Exception) { emptyList() }

    /** ECDSA-SHA256 over UTF-8(text), returning standard base64 (NO_WRAP). */
    fun sign(text: String): String {
        // A missing key makes this cast throw; outside the 300-second authorization window
        // initSign throws UserNotAuthenticatedException.
        val priv = keyStore().getKey(ALIAS, null) as java.security.PrivateKey
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(priv)
        sig.update(text.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }

    /** Removes the device key. */
    fun delete() { try { keyStore().deleteEntry(ALIAS) } catch (e: Exception) { /* gone */ } }

    // ---- Durability across phone-security changes ----
    //
    // health() probes the key without UI:
    //   UserNotAuthenticatedException ⇒ key EXISTS, just can't sign right now ⇒ OK
    //   KeyPermanentlyInvalidatedException ⇒ key gone for good ⇒ INVALIDATED
    //   no key in the store ⇒ MISSING
    //
    // recoverIfInvalidated() replaces the key only when health() == INVALIDATED.
    enum class Health { MISSING, OK, INVALIDATED, UNKNOWN }

    fun health(): Health {
        return try {
            if (!exists()) return Health.MISSING
            val key = keyStore().getKey(ALIAS, null) as? java.security.PrivateKey
                ?: return Health.UNKNOWN
            try {
                // No-UI authorization test. An auth-bound key that merely needs a prompt throws
                // UserNotAuth HERE (before any material is touched) — that's the proof it's alive.
                Signature.getInstance("SHA256withECDSA").initSign(key)
                Health.OK
            } catch (e: android.security.keystore.UserNotAuthenticatedException) {
                // Signing needs a fresh user authorization, but the key material is intact.
                Health.OK
            } catch (e: KeyPermanentlyInvalidatedException) {
                Health.INVALIDATED
            }
        } catch (e: KeyPermanentlyInvalidatedException) {
            // The same exception raised outside the initSign probe still means the key is dead.
            Health.INVALIDATED
        } catch (e: Exception) {
            // Any other failure stays undecided, so recoverIfInvalidated() leaves the key alone.
            Health.UNKNOWN
        }
    }

    /**
     * Replace a truly-dead key (health == INVALIDATED) with a fresh un-attested one. Returns
     * false (and does nothing) unless the health probe saw INVALIDATED.
     */
    fun recoverIfInvalidated(): Boolean {
        if (health() != Health.INVALIDATED) return false
        // ensure() does nothing while the alias exists, so the dead entry must be removed first.
        delete()
        // True only if a key is present afterwards; the new key carries no attestation.
        return try { ensure(); exists() } catch (e: Exception) { false }
    }

}
