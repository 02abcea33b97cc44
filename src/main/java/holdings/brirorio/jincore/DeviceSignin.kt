package holdings.brirorio.jincore

import android.util.Base64
import java.security.MessageDigest
import org.json.JSONObject

/**
 * DeviceSignin — builds the texts this device signs and posts JSON to the
 * court's device endpoints.
 */
object DeviceSignin {

    const val BASE = "https://court.service.example/v1/device/"

    /** Browser sign-in page. */
    const val CAPSA_SIGNIN = "https://signin.service.example/jin-signin.html"

    /** Lowercase hex SHA-256 of the base64-decoded SPKI. */
    fun fingerprint(spkiB64: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(Base64.decode(spkiB64, Base64.DEFAULT))
            .joinToString("") { "%02x".format(it) }

    // The signed texts: newline-separated fields, one form per verb.
    fun authText(verb: String, fp: String, ts: Long): String = "$verb\n$fp\n$ts"
    fun attestText(fp: String, ts: Long): String = "jin-attest\n$fp\n$ts"
    fun sessionRegisterText(fp: String, ts: Long): String = "jin-session-register\n$fp\n$ts"
    fun sessionText(sessionKeyHex: String, ts: Long): String = "jin-session\n$sessionKeyHex\n$ts"
    fun sessionRevokeText(sessionKeyHex: String, ts: Long): String =
        "jin-session-revoke\n$sessionKeyHex\n$ts"
    fun bindTicketText(fp: String, ts: Long): String = "jin-bind-ticket\n$fp\n$ts"
    fun attestV2Text(claimId: String, challengeB64: String): String =
        "device-attest-v2\n$claimId\n$challengeB64"

    /** Lowercase hex SHA-256 of a base64 session public key, or null if it can't be decoded. */
    fun sessionKeyHex(sessionPubB64: String): String? = try {
        // Invalid base64 throws inside Base64.decode and is caught, giving null.
        MessageDigest.getInstance("SHA-256")
            .digest(Base64.decode(sessionPubB64, Base64.DEFAULT))
            .joinToString("") { "%02x".format(it) }
    } catch (e: Exception) { null }

    /**
     * cleanSignature — tolerates surrounding whitespace/quotes and inner
     * whitespace; returns the signature only if it is 20..200 base64 or
     * base64url characters, else null.
     */
    fun cleanSignature(raw: String): String? {
        // Whitespace is trimmed before quotes, so a quoted value with outer spaces still unwraps.
        // Inner whitespace goes too, joining line-wrapped signatures.
        val t = raw.trim().trim('"').replace(Regex("\\s"), "")
        return if (t.length in 20..200 && t.matches(Regex("^[A-Za-z0-9+/=_-]+$"))) t else null
    }

    /** POST JSON to a court verb. Returns (httpCode, parsedBody) or
     *  (0, {"error": …}) when the court never answered. */
    fun post(path: String, body: JSONObject): Pair<Int, JSONObject> =
        postTo(BASE + path, body)

    /**
     * HTTP never yields code 0, so 0 marks silence.
     */
    fun postTo(url: String, body: JSONObject, headers: Map<String, String> = emptyMap()): Pair<Int, JSONObject> =
        when (val r = postSignedTo(url, body, headers)) {
            is CourtReply.Answered -> r.code to r.body
            is CourtReply.Silent ->
                0 to JSONObject().put("error", "no answer: ${r.hint}")
        }

    fun postSigned(path: String, body: JSONObject): CourtReply =
        postSignedTo(BASE + path, body)

    fun postSignedTo(
        url: String,
        body: JSONObject,
        headers: Map<String, String> = emptyMap(),
    ): CourtReply = try {
        val http = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        // Caller headers go first, so one spelled exactly "content-type" is overwritten with
        // application/json below.
        headers.forEach { (k, v) -> http.setRequestProperty(k, v) }
        http.run {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 20000
            doOutput = true
            setRequestProperty("content-type", "application/json")
            outputStream.use { it.write(body.toString().toByteArray()) }
            val code = responseCode
            // HttpURLConnection throws from inputStream on error codes, so codes of 400 and above
            // read errorStream. A null stream gives an empty body, which is later treated as
            // silence.
            val txt = (if (code < 400) inputStream else errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            classifyReply(code, txt)
        }
    } catch (e: Exception) {
        // Name the exception class and keep a short tail of its message.
        CourtReply.Silent(buildString {
            append(e.javaClass.simpleName)
            // The message is capped at 120 characters; a null message leaves only the class name.
            e.message?.take(120)?.let { append(": ").append(it) }
        })
    }

    /** Either the court answered with JSON, or no usable answer came back. */
    sealed interface CourtReply {
        /**
         * Answered means a JSON body arrived, not success; code may be 4xx or 5xx.
         */
        data class Answered(val code: Int, val body: JSONObject) : CourtReply
        data class Silent(val hint: String) : CourtReply

        /** A user-facing line: the court's own error text if it gave one,
         *  otherwise the HTTP code; silence asks to try again. */
        fun note(): String = when (this) {
            is Silent -> "The court didn't answer — try again."
            is Answered -> body.optString("error").trim().let { said ->
                if (said.isNotEmpty()) "Court said: $said"
                else "Court refused (HTTP $code)."
            }
        }
    }

    /** Blank, HTML or non-JSON bodies count as silence. */
    fun classifyReply(code: Int, txt: String): CourtReply = when {
        txt.isBlank() -> CourtReply.Silent("empty reply")
        // An HTML page counts as silence even with a 2xx code, and that code is dropped.
        txt.trimStart().startsWith("<") -> CourtReply.Silent("HTML error page")
        else -> try {
            // A JSON array or bare value fails here too and becomes "not JSON".
            CourtReply.Answered(code, JSONObject(txt))
        } catch (e: Exception) {
            CourtReply.Silent("not JSON")
        }
    }

    /**
     * candidateBatches — paymails normalized, deduped and with invalid ones
     * skipped, split into chunks of [pageSize]; the first chunk is tagged
     * "replace", the rest "add".
     */
    fun candidateBatches(paymails: List<String>, pageSize: Int = 50): List<Pair<String, List<String>>> {
        val trunk = paymails.mapNotNull { JinResolver.normalizePaymail(it) }.distinct()
        // Nothing valid after filtering means no batches, so an empty "replace" is never produced.
        if (trunk.isEmpty()) return emptyList()
        // Example: 120 valid paymails with pageSize 50 give replace 50, add 50, add 20. pageSize
        // must be positive or chunked throws.
        return trunk.chunked(pageSize).mapIndexed { idx, batch ->
            (if (idx == 0) "replace" else "add") to batch
        }
    }
}
