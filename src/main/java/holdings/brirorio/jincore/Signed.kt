package holdings.brirorio.jincore

import java.security.MessageDigest

/** Content pins for signed and catalogued payloads. */
object Signed {
    /** Lowercase hex SHA-256 of [text]'s UTF-8 bytes. */
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
