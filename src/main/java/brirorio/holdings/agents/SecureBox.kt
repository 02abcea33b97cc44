/*
 * Encrypts strings with AES-GCM into a versioned base64 blob and decrypts them back, returning
 * null on any failure. seal prefixes a version byte and a fresh random IV, and open checks both
 * before decrypting, so both sides need the same key.
 */
package brirorio.holdings.agents

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * At-rest sealing with AES-GCM. Any failure, including a tampered sealed blob, yields null.
 * Wire format: [0x01] ‖ iv(12) ‖ ciphertext ‖ gcm-tag(16), base64.
 */
class SecureBox(private val key: SecretKey, private val rng: SecureRandom = SecureRandom()) {
    fun seal(plain: String): String? = try {
        // A new IV is drawn on every call, because reusing an IV under one key breaks GCM.
        val iv = ByteArray(12).also(rng::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        Base64.getEncoder().encodeToString(byteArrayOf(1) + iv + c.doFinal(plain.toByteArray()))
    } catch (e: Exception) {
        null
    }

    fun open(sealed: String): String? = try {
        val b = Base64.getDecoder().decode(sealed)
        // 29 is 1 version byte plus a 12-byte IV plus a 16-byte tag, which is exactly the size of
        // a sealed empty string.
        if (b.size >= 29 && b[0] == 1.toByte()) {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, b.copyOfRange(1, 13)))
            // doFinal checks the tag, and a mismatch throws, which becomes null.
            String(c.doFinal(b, 13, b.size - 13))
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}
