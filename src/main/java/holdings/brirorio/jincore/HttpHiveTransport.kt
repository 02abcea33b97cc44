/*
 * Sends one HTTP request through HttpURLConnection and wraps the status, the headers with
 * lower-cased names and the body stream in a HiveResponse, which the caller reads and closes.
 */
package holdings.brirorio.jincore

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** [HiveTransport] on HttpURLConnection. Redirects are not followed: the signature binds the route. */
class HttpHiveTransport : HiveTransport {
    override fun request(method: String, url: String, headers: Map<String, String>, body: InputStream?, contentLength: Long): HiveResponse {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        // A caller's Content-Length is dropped because the streaming mode set below decides the
        // length itself.
        for ((k, v) in headers) if (!k.equals("content-length", ignoreCase = true)) conn.setRequestProperty(k, v)
        if (body != null) {
            conn.doOutput = true
            // A known length streams with a fixed size; a negative one, such as -1, switches to
            // chunked transfer with the default chunk size.
            if (contentLength >= 0) conn.setFixedLengthStreamingMode(contentLength) else conn.setChunkedStreamingMode(0)
            conn.outputStream.use { out -> body.use { it.copyTo(out) } }
        }
        val status = conn.responseCode
        val stream = (if (status >= 400) conn.errorStream else conn.inputStream) ?: ByteArrayInputStream(ByteArray(0))
        val respHeaders = conn.headerFields.filterKeys { it != null }.mapKeys { it.key.lowercase() }.mapValues { it.value.joinToString(",") }
        return HiveResponse(status, respHeaders, stream)
    }
}
