package holdings.brirorio.jincore

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The core of Jin's navigation: take whatever the user typed in the
 * address bar and work out what it means.
 *
 * A thing can be:
 *   - a paymail address (`name@domain`) -> looked up over bsv-alias
 *   - a bare name on Jin (`name.bsv`)   -> the same lookup at our court
 *   - a web URL                         -> navigate directly
 *   - a Jin place (e.g. `browser`)      -> a door on our court
 *   - something else                    -> [Result.Failure]
 *
 * [classify] decides on shape. [discover] is the bsv-alias discovery
 * lookup, trying in order:
 *
 *   1. PRIMARY  — `https://{domain}/.well-known/bsvalias` on the domain's
 *      own web root.
 *   2. FALLBACK — the host named by DNS SRV `_bsvalias._tcp.{domain}`.
 *
 * Then the host's `capabilities.pki` template is filled for the alias.
 *
 * Produces a [Result]; the UI renders it.
 */
object JinResolver {

    /** The court all launch-doors are rooted at. */
    const val COURT = "https://court.brirorio.holdings"

    /** The domain bare `.bsv` names resolve under. */
    const val JIN_NAME_DOMAIN = "capsa.bsv"

    /** Jin's own bsv-alias host. */
    const val JIN_PAYMAIL_HOST = "https://paymail.brirorio.holdings"

    private val PAYMAIL_RE = Regex("^([a-z0-9._+-]+)@([a-z0-9.-]+\\.[a-z0-9-]+)$")
    private val BSV_NAME_RE = Regex("^([a-z0-9._-]+)\\.bsv$")
    private val DOMAIN_RE = Regex("^[a-z0-9-]+(\\.[a-z0-9-]+)+(:\\d+)?(/.*)?$")

    /** Jin's named doors, as paths on the court, so the browser can
     *  reach anything by typing a short word. */
    val PLACES: Map<String, String> = linkedMapOf(
        "browser" to "/jin-browser.html",
        "home" to "/jin-browser.html",
        "door" to "/jin-v3.html",
        "jin" to "/jin-v3.html",
        "school" to "/school.html",
        "social" to "/social.html",
        "photos" to "/photos.html",
        "stores" to "/stores.html",
        "capsa" to "/capsa.html",
        "wallet" to "/jin-capsa.html",
        "layers" to "/layers.html",
        "nodes" to "/nodes.html",
    )

    sealed class Result {
        /** A paymail address, resolved to everything its host publishes. */
        data class Paymail(
            val handle: String,
            val discoveryUrl: String,
            /** Human-readable discovery note, e.g. "well-known on example.com"
             *  or "DNS SRV _bsvalias._tcp.example.com -> paymail.example.com". */
            val discoveryNote: String,
            /** The fully-filled PKI endpoint actually fetched. */
            val pkiUrl: String,
            val pubkey: String?,
            val address: String?,
            /** The capability keys the host advertises. */
            val capabilities: List<String>,
            /** The identity the host publishes at the public-profile
             *  capability, or null if absent/unavailable. */
            val profile: JSONObject?,
            val profileNote: String,
        ) : Result()

        data class Web(val url: String) : Result()
        data class Failure(val input: String, val reason: String) : Result()
    }

    /**
     * Shape-only classification — no network. Decides what the input *is*.
     * Returns a Web or Failure for inputs that need no lookup, or null when
     * the input is a paymail/.bsv that still needs [resolve] to do discovery.
     */
    fun classify(raw: String): Result? {
        // Matching runs on the trimmed, lowercased form without a leading "$", so the regexes only
        // need lowercase classes; web results below rebuild from the trimmed raw input to keep its
        // original case.
        val v = raw.trim().removePrefix("$").lowercase()
        if (v.isEmpty()) return Result.Failure(raw, "empty")

        if (v.startsWith("https://") || v.startsWith("http://"))
            return Result.Web(raw.trim().removePrefix("$"))

        PLACES[v]?.let { return Result.Web(COURT + it) }

        if (PAYMAIL_RE.matches(v)) return null          // paymail: needs resolve
        BSV_NAME_RE.find(v)?.let {
            if (v != JIN_NAME_DOMAIN) return null       // bare .bsv: needs resolve
        }
        if (DOMAIN_RE.matches(v))
            return Result.Web("https://" + raw.trim().removePrefix("$"))

        return Result.Failure(raw, "not a URL, paymail, .bsv name, or Jin place")
    }

    /** Turn whatever was typed into a canonical `name@domain` paymail, or
     *  null if it isn't one. A bare `.bsv` name (other than capsa.bsv)
     *  resolves at Jin's court, so `alice.bsv` -> `alice@capsa.bsv`. */
    fun normalizePaymail(raw: String): String? {
        val v = raw.trim().removePrefix("$").lowercase()
        if (PAYMAIL_RE.matches(v)) return v
        BSV_NAME_RE.find(v)?.let {
            if (v != JIN_NAME_DOMAIN) return "${it.groupValues[1]}@$JIN_NAME_DOMAIN"
        }
        return null
    }

    /**
     * Full resolution: classify, then run discovery for paymail/.bsv.
     * Network behind [http] so it can be exercised with a stub.
     */
    fun resolve(raw: String, http: (String) -> Pair<Int, String> = ::get): Result {
        // A non-null classification needs no network and is returned as is.
        classify(raw)?.let { return it }
        val handle = normalizePaymail(raw) ?: return Result.Failure(raw, "unrecognised")
        return try {
            resolvePaymail(handle, http)
        } catch (e: Exception) {
            Result.Failure(raw, "lookup failed: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * bsv-alias discovery — pick the capability document and return it
     * with a human note of how it was found. For `.bsv` names the court's
     * paymail host is used directly; for normal domains, well-known is
     * tried first and the SRV target after it.
     * Returns null if nothing found. Network behind [http].
     */
    fun discover(
        domain: String,
        http: (String) -> Pair<Int, String>,
    ): Pair<String, JSONObject>? {
        val attempts = mutableListOf<Pair<String, String>>()
        // Every ".bsv" domain, including capsa.bsv from normalizePaymail, goes to the court's
        // paymail host, with no well-known or SRV attempt.
        if (domain.endsWith(".bsv")) {
            // The .bsv registrar resolves at Jin's court; paymail is its host.
            attempts += "https://paymail.brirorio.holdings/.well-known/bsvalias" to
                "Jin .bsv name -> court paymail host"
        } else {
            // PRIMARY: HTTPS on the domain's own web root.
            attempts += "https://$domain/.well-known/bsvalias" to "well-known on $domain"
            // FALLBACK: DNS SRV target, tried after well-known.
            srvTarget(domain, http)?.let { host ->
                attempts += "https://$host/.well-known/bsvalias" to
                    "DNS SRV _bsvalias._tcp.$domain -> $host"
            }
        }
        for ((url, note) in attempts) {
            // A thrown request, a non-200 status or an unparsable body each move on to the next
            // attempt; only a JSON document with "capabilities" ends the search.
            val (code, body) = try { http(url) } catch (e: Exception) { continue }
            if (code != 200) continue
            val doc = try { JSONObject(body) } catch (e: Exception) { continue }
            // URL and note travel as one string, "url (note)"; resolvePaymail splits it again at
            // the first " (", which works because the URLs built above contain no spaces.
            if (doc.has("capabilities")) return (url + " ($note)") to doc
        }
        return null
    }

    /** DoH lookup of the SRV fallback; null if absent or unparsable. */
    private fun srvTarget(domain: String, http: (String) -> Pair<Int, String>): String? {
        return try {
            // The DNS-over-HTTPS query goes through the same http function, so a stub sees it too.
            val url = "https://dns.google/resolve?name=_bsvalias._tcp.$domain&type=SRV"
            val (code, body) = http(url)
            if (code != 200) return null
            val answers = JSONObject(body).optJSONArray("Answer") ?: return null
            if (answers.length() == 0) return null
            val data = answers.getJSONObject(0).getString("data").trim()
            // data = "priority weight port target" (e.g. "1 10 443 host.tld.")
            val parts = data.split(Regex("\\s+"))
            // Only the first answer is read, and its priority and weight are ignored; the target
            // loses its trailing dot and the port is kept unless it is 443, e.g. "1 10 8443
            // host.tld." -> "host.tld:8443".
            val host = parts.getOrNull(3)?.trimEnd('.')
            val port = parts.getOrNull(2)
            when {
                host.isNullOrEmpty() -> null
                port != null && port != "443" -> "$host:$port"
                else -> host
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Fill a PKI template for a handle:
     *  {alias}@{domain.tld} -> handle, {alias} -> local, {domain.tld} -> domain. */
    private fun fill(template: String, handle: String): String {
        // The handle must contain "@"; otherwise the destructuring throws.
        val (local, domain) = handle.split("@", limit = 2)
        val encoded = URLEncoder.encode(handle, "UTF-8").replace("%40", "@")
        return template
            .replace("{alias}@{domain.tld}", encoded)
            .replace("{alias}", local)
            .replace("{domain.tld}", domain)
    }

    /**
     * Resolve a `name@domain` paymail over bsv-alias: discover the host's
     * capability document, fetch the PKI record, optionally fetch the
     * public profile, and reject the result when [PaymailBinding] reports
     * a mismatch between the handle and what the host served.
     * Network behind [http] so it can be exercised with a stub.
     */
    fun resolvePaymail(
        handle: String,
        http: (String) -> Pair<Int, String> = ::get,
    ): Result {
        val domain = handle.substringAfter("@")
        val (discoveryNote, capsDoc) = discover(domain, http)
            ?: return Result.Failure(handle, "no bsvalias capability document found for $domain")

        // This throws if "capabilities" is not an object; discover only checked that the key
        // exists, and resolve turns the exception into a Failure.
        val caps = capsDoc.getJSONObject("capabilities")

        // 1) PKI — the user's pubkey/address lives behind the host's template.
        val pkiTemplate = caps.optString("pki", "")
        if (pkiTemplate.isEmpty())
            return Result.Failure(handle, "host advertises no pki capability")
        val pkiUrl = fill(pkiTemplate, handle)
        // Exceptions from this request and from parsing its body propagate to resolve's catch,
        // unlike the profile fetch below.
        val (pkiCode, pkiBody) = http(pkiUrl)
        if (pkiCode == 404)
            return Result.Failure(handle, "paymail not found on its host (404)")
        if (pkiCode != 200)
            return Result.Failure(handle, "pki returned HTTP $pkiCode")
        val pki = JSONObject(pkiBody)

        // 2) Public profile — optional supplementary info; a failure here
        //    only changes the note, never the result.
        val profileTemplate = caps.optString(PROFILE_CAP, "")
        val (profile, profileNote) = if (profileTemplate.isEmpty()) {
            null to "host does not advertise the public-profile capability"
        } else {
            try {
                val (pCode, pBody) = http(fill(profileTemplate, handle))
                if (pCode == 200) JSONObject(pBody) to "public profile"
                else null to "profile returned HTTP $pCode"
            } catch (e: Exception) {
                null to "profile lookup failed"
            }
        }

        // When the host omits "handle", the requested handle stands in, and the returned Paymail
        // carries the host's value.
        val hostHandle = pki.optString("handle", handle)
        val hostPubkey = pki.optString("pubkey").ifEmpty { null }
        val hostAddr = pki.optString("address").ifEmpty { null }
        val verdict = PaymailBinding.check(
            handle,
            hostHandle,
            hostPubkey,
            hostAddr,
        )
        // Only MISMATCH rejects; every other verdict state yields a Paymail.
        if (verdict.state == PaymailBinding.State.MISMATCH) {
            return Result.Failure(handle, "identity check failed: ${verdict.note}")
        }

        return Result.Paymail(
            handle = hostHandle,
            discoveryUrl = discoveryNote.substringBefore(" ("),
            discoveryNote = discoveryNote.substringAfter(" (").removeSuffix(")"),
            pkiUrl = pkiUrl,
            pubkey = pki.optString("pubkey").ifEmpty { null },
            address = pki.optString("address").ifEmpty { null },
            capabilities = caps.keys().asSequence().toList(),
            profile = profile,
            profileNote = profileNote,
        )
    }

    /** GET a URL, returning (status, body). This is a blocking call. */
    fun get(url: String): Pair<Int, String> = getWith(url, emptyMap())

    /** GET with request headers. Same blocking HTTP core as [get]. */
    fun getWith(
        url: String,
        headers: Map<String, String>,
        readTimeoutMs: Int = 10_000,
    ): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection)
        // Caller headers are set first, so the Accept and User-Agent values below replace any
        // caller headers with those names.
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        conn.connectTimeout = 8_000
        conn.readTimeout = readTimeoutMs
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "JinBrowser/0.2 (Android)")
        return try {
            val code = conn.responseCode
            // At 400 and above the body comes from the error stream, which may be null; the body
            // is then "".
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val body = stream?.bufferedReader()?.use(BufferedReader::readText) ?: ""
            code to body
        } finally {
            // The connection is released even when reading the status or body throws.
            conn.disconnect()
        }
    }

    /**
     * Public-profile capability key in a host's capabilities document —
     * `capabilities["f12f968c92d6"]`.
     */
    const val PROFILE_CAP = "f12f968c92d6"
}
