package holdings.brirorio.jincore

import java.io.InputStream

/**
 * Sends one HTTP request. Returns a [HiveResponse] for every status (error bodies readable);
 * throws on a transport failure. A negative [contentLength] means the length is unknown.
 */
interface HiveTransport {
    /**
     * A non-2xx status is a normal return; callers must check the status themselves.
     */
    fun request(method: String, url: String, headers: Map<String, String>, body: InputStream?, contentLength: Long): HiveResponse
}
