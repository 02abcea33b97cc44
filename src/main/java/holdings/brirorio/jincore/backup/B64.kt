package holdings.brirorio.jincore.backup

import java.util.Base64

/** Standard padded Base64 (RFC 4648) of the `capsa1:` backup text; plain JVM, no android.util. */
object B64 {
    fun encode(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

    /** Null when [s] holds a character outside the alphabet (or is otherwise not Base64). */
    fun decode(s: String): ByteArray? = try { Base64.getDecoder().decode(s) } catch (e: IllegalArgumentException) { null }
}
