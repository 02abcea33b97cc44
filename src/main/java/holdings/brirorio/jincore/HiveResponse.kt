package holdings.brirorio.jincore

import java.io.InputStream

/**
 * A raw HTTP response. The [body] stream is the caller's to consume and
 * close.
 */
data class HiveResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: InputStream,
)
