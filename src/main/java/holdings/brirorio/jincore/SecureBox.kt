package holdings.brirorio.jincore

import android.util.Base64

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * One sealed-value format. A sealed value is
 * `base64( 0x01 || iv(12) || ciphertext )` under AES-GCM with no AAD.
 * Opening never throws: anything that does not open under this key
 * yields null and the caller falls back.
 */
class SecureBox(
    private val key: SecretKey,
    private val rng: SecureRandom = SecureRandom(),
) {
    /** Seal `plain` under the key, with the IV chosen by the cipher. */
    fun seal(plain: String): String {
        // A fresh Cipher per call, since Cipher instances are not thread-safe.
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key)
        // With no parameters given, init picks the IV; it is read back so it can be stored after
        // the version byte.
        val iv = c.iv ?: error("cipher produced no IV")
        val ct = c.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(byteArrayOf(0x01) + iv + ct, Base64.NO_WRAP)
    }

    /** Open a sealed value; null on any corruption or failed auth. */
    fun open(sealed: String): String? = try {
        val blob = Base64.decode(sealed, Base64.DEFAULT)
        when {
            // 29 = version byte + 12-byte IV + 16-byte tag, the size of a sealed empty plaintext.
            blob.size < 29 -> null
            blob[0] != 0x01.toByte() -> null
            else -> {
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(128, blob.copyOfRange(1, 13)),
                )
                // doFinal checks the tag and throws on tampering or a wrong key; the catch below
                // turns that into null.
                String(c.doFinal(blob, 13, blob.size - 13), Charsets.UTF_8)
            }
        }
    } catch (_: Exception) {
        null
    }

    /** Open a sealed value into a zeroable char buffer, one char per
     *  plaintext byte, the caller's to [CharArray.fill] with 0. The
     *  intermediate plaintext buffer is zeroed before this returns.
     *  Null on any corruption, failed auth or non-ASCII plaintext. */
    fun openChars(sealed: String): CharArray? {
        // Declared outside the try so finally can zero it on every path.
        var b: ByteArray? = null
        return try {
            val blob = Base64.decode(sealed, Base64.DEFAULT)
            if (blob.size < 29 || blob[0] != 0x01.toByte()) {
                null
            } else {
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(128, blob.copyOfRange(1, 13)),
                )
                b = c.doFinal(blob, 13, blob.size - 13)
                // Only ASCII plaintext maps one byte to one char.
                if (b.any { it < 0 }) null else CharArray(b.size) { b[it].toInt().toChar() }
            }
        } catch (_: Exception) {
            null
        } finally {
            // Also runs when non-ASCII plaintext yields null.
            b?.fill(0)
        }
    }
}
