package holdings.brirorio.jincore

import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.min

// ---------------------------------------------------------------------------
// Small stdlib-only helpers.
// ---------------------------------------------------------------------------

/** Reads up to [len] bytes, stopping early at end of stream. */
fun InputStream.readNBytesCompat(len: Int): ByteArray {
    val out = ByteArrayOutputStream(len); val buf = ByteArray(min(len, 8192).coerceAtLeast(1)); var left = len
    while (left > 0) {
        val n = read(buf, 0, min(buf.size, left)); if (n < 0) break
        if (n == 0) continue
        out.write(buf, 0, n); left -= n
    }
    return out.toByteArray()
}
