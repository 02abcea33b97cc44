package holdings.brirorio.jincore

import java.util.Base64

/** Text forms of bytes used by the hive: lower-case hex, base64url (unpadded) and standard base64. */
object HiveHex {
    private val HASH = Regex("^[0-9a-f]{64}$")

    /** Lower-case hex, two characters per byte. */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** True only for a SHA-256 hex as [hex] writes it. */
    fun isHash(s: String): Boolean = HASH.matches(s)

    fun b64UrlEncode(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /** Accepts padded and unpadded input; throws on invalid characters. */
    fun b64UrlDecode(s: String): ByteArray = Base64.getUrlDecoder().decode(s)

    fun b64StdEncode(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

    fun b64StdDecode(s: String): ByteArray = Base64.getDecoder().decode(s.trim())
}
