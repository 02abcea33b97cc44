package holdings.brirorio.jincore

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Every store wallet is an ID. This class holds the **private key**. The
 * private key never leaves this object except (a) as signatures, or (b) inside
 * [exportIdentityJson].
 *
 * No filesystem assumption lives here: the caller decides where (and at what
 * protection level) to keep the 32-byte seed, via [SeedStore].
 */
class HiveStoreIdentity private constructor(
    private val seed: ByteArray,
    /** Raw 32-byte public key. */
    val publicKeyRaw: ByteArray,
) {
    /** hex(sha256(publicKeyRaw)) — 64 chars. */
    val fingerprint: String = HiveHex.hex(MessageDigest.getInstance("SHA-256").digest(publicKeyRaw))
    /** `node-` + first 16 hex of the fingerprint. */
    val nodeId: String = "node-" + fingerprint.substring(0, 16)
    /** Base64url public key. */
    val publicKeyB64Url: String = HiveHex.b64UrlEncode(publicKeyRaw)

    /** Raw Ed25519 signature over the UTF-8 bytes of a canonical string. */
    fun sign(canonicalText: String): ByteArray = HiveEd25519.sign(seed, publicKeyRaw, canonicalText.toByteArray(Charsets.UTF_8))

    fun signHex(canonicalText: String): String = HiveHex.hex(sign(canonicalText))

    /**
     * Export the identity as JSON (nodeId, base64url public key, base64
     * PKCS#8 private key); [fromIdentityJson] reads it back.
     */
    fun exportIdentityJson(): String {
        // The private key is exported as PKCS#8 in standard base64, not base64url, matching
        // b64StdDecode in fromIdentityJson.
        val pkcs8 = HiveEd25519.pkcs8Encode(seed)
        return buildString {
            append("{\"nodeId\":"); append(HiveCanon.escape(nodeId))
            append(",\"publicKey\":"); append(HiveCanon.escape(publicKeyB64Url))
            append(",\"privateKey\":"); append(HiveCanon.escape(HiveHex.b64StdEncode(pkcs8)))
            append('}')
        }
    }

    /**
     * This returns a copy, so callers cannot mutate the signing seed.
     */
    fun seedCopy(): ByteArray = seed.copyOf()

    /**
     * Only the nodeId and 12 fingerprint characters are shown, never the seed.
     */
    override fun toString(): String = "HiveStoreIdentity($nodeId, fp=${fingerprint.substring(0, 12)}…)"

    // ---------------------------------------------------------------------
    // Enrollment
    // ---------------------------------------------------------------------

    /**
     * Build a signed enrollment request:
     *  1. Generate an 8-char operator pairing code (unambiguous alphabet)
     *     unless one is given.
     *  2. sha256 of that code is the `pairingCodeHash` on the claim.
     *  3. Sign an envelope of nodeId, route, ts, nonce and the payload.
     *  4. Return the signed body the store POSTs to /v1/court/nodes/enroll.
     *
     * The caller may supply the clock and RNG; the defaults use the system
     * clock and a fresh SecureRandom.
     */
    fun buildEnrollment(
        deviceName: String,
        hardware: Map<String, Any?> = linkedMapOf("platform" to "android"),
        clientVersion: String = CLIENT_VERSION,
        consentedTaskTypes: List<String> = DEFAULT_CONSENT,
        keyStoreLabel: String = KEY_STORE_LABEL,
        nowMs: Long = System.currentTimeMillis(),
        random: SecureRandom = SecureRandom(),
        pairingCode: String = newPairingCode(random),
    ): Enrollment {
        // Only the SHA-256 hex of the pairing code goes into the body. The plaintext leaves solely
        // through Enrollment.pairingCode, for the operator.
        val pairingCodeHash = pairingCodeHash(pairingCode)
        val ts = isoNowSeconds(nowMs)
        // 16 random bytes give a 32-character hex nonce.
        val nonceBytes = ByteArray(16); random.nextBytes(nonceBytes)
        val nonce = HiveHex.hex(nonceBytes)

        // payload object
        val payload = linkedMapOf<String, Any?>()
        payload["publicKey"] = publicKeyB64Url
        payload["pairingCodeHash"] = pairingCodeHash
        payload["deviceName"] = deviceName
        payload["hardware"] = hardware
        payload["clientVersion"] = clientVersion
        payload["keyStore"] = keyStoreLabel
        payload["consentedTaskTypes"] = consentedTaskTypes
        payload["maintenanceWrite"] = false

        // envelope whose canonical form is signed
        val envelope = linkedMapOf<String, Any?>()
        envelope["nodeId"] = nodeId
        envelope["route"] = "enroll"
        envelope["ts"] = ts
        envelope["nonce"] = nonce
        envelope["payload"] = payload
        // The signature covers only the canonical envelope (nodeId, route "enroll", ts, nonce,
        // payload). The top-level copies in the body sit outside it, so any edit to payload, ts or
        // nonce after this line invalidates sig.
        val sig = HiveHex.b64UrlEncode(sign(HiveCanon.canon(envelope)))

        // signed request
        val signed = linkedMapOf<String, Any?>()
        signed["nodeId"] = nodeId
        signed["publicKey"] = publicKeyB64Url
        signed["pairingCodeHash"] = pairingCodeHash
        signed["deviceName"] = deviceName
        signed["hardware"] = hardware
        signed["clientVersion"] = clientVersion
        signed["ts"] = ts
        signed["nonce"] = nonce
        signed["payload"] = payload
        signed["sig"] = sig

        return Enrollment(
            pairingCode = pairingCode,
            pairingCodeHash = pairingCodeHash,
            ts = ts,
            nonce = nonce,
            bodyJson = HiveCanon.stringifyOrdered(signed),
        )
    }

    /** The built enrollment request plus the plaintext pairing code. */
    data class Enrollment(
        val pairingCode: String,
        val pairingCodeHash: String,
        val ts: String,
        val nonce: String,
        val bodyJson: String,
    )

    /**
     * Send an enrollment claim to a court store and return the parsed response.
     * [courtBaseUrl] like `https://court.example`; path appended here.
     */
    fun postEnrollment(transport: HiveTransport, courtBaseUrl: String, enrollment: Enrollment): HiveResult<Map<String, Any?>> {
        val base = courtBaseUrl.trimEnd('/')
        val url = "$base/v1/court/nodes/enroll"
        val body = enrollment.bodyJson.toByteArray(Charsets.UTF_8)
        return try {
            // The length passed is the UTF-8 byte count, which differs from the string length once
            // non-ASCII text is present.
            val resp = transport.request("POST", url, mapOf("content-type" to "application/json"), ByteArrayInputStream(body), body.size.toLong())
            val respBytes = resp.body.readBytes()
            // An unparseable response body becomes an empty map, so it falls through to Err with
            // code ENROLL_REFUSED and the first 200 characters of the raw body as message. It is
            // not reported as a network error.
            val parsed: Map<String, Any?> = try {
                HiveJson.parseObject(String(respBytes, Charsets.UTF_8))
            } catch (e: Exception) {
                linkedMapOf<String, Any?>()
            }
            // A 2xx status alone is not success; the body must also carry ok == true.
            if (resp.status in 200..299 && parsed["ok"] == true) {
                HiveResult.Ok(parsed, resp.status)
            } else {
                HiveResult.Err(
                    status = resp.status,
                    code = (parsed["code"] as? String) ?: "ENROLL_REFUSED",
                    message = (parsed["reason"] as? String) ?: (parsed["error"] as? String) ?: String(respBytes, Charsets.UTF_8).take(200),
                    isNetwork = false,
                )
            }
        } catch (e: Exception) {
            // Any failure from the transport or from reading the body lands here with status 0 and
            // isNetwork = true.
            HiveResult.Err(0, "NETWORK", e.message ?: "network error", true)
        }
    }

    companion object {
        /** Default labels. */
        const val KEY_STORE_LABEL = "android-keystore-sealed"
        const val CLIENT_VERSION = "hive-node-android/5.1.1"
        val DEFAULT_CONSENT = listOf("inventory", "hash-verify", "benchmark", "shard-mirror", "knowledge-sync")

        /** Rebuild the store identity from a 32-byte Ed25519 seed. */
        fun fromSeed(seed: ByteArray): HiveStoreIdentity {
            // A seed of any other length throws IllegalArgumentException.
            require(seed.size == 32) { "seed must be 32 bytes" }
            // Copying the seed means that if the caller later wipes or alters its array, this key
            // is unaffected.
            val s = seed.copyOf()
            return HiveStoreIdentity(s, HiveEd25519.publicKey(s))
        }

        /**
         * Re-import an identity from exported `identity.json`. The
         * `privateKey` field is a base64 (standard) PKCS#8 DER envelope; the
         * public key and nodeId, when present, are cross-checked against the
         * recovered seed.
         */
        fun fromIdentityJson(json: String): HiveStoreIdentity {
            val o = HiveJson.parseObject(json)
            val privB64 = o["privateKey"] as? String
                ?: throw IllegalArgumentException("identity JSON has no privateKey")
            val pkcs8 = HiveHex.b64StdDecode(privB64)
            // publicKey and nodeId are optional. When absent, their cross-checks are skipped and
            // the key rests on privateKey alone.
            val id = fromSeed(HiveEd25519.pkcs8DecodeSeed(pkcs8))
            (o["publicKey"] as? String)?.let { pub ->
                require(HiveHex.b64UrlDecode(pub).contentEquals(id.publicKeyRaw)) { "identity JSON publicKey does not match its privateKey" }
            }
            (o["nodeId"] as? String)?.let { n ->
                require(n == id.nodeId) { "identity JSON nodeId does not match its key" }
            }
            return id
        }

        /** One ledger record's part of the ledger root. */
        fun ledgerRootLine(r: HiveLedgerRecord): CharSequence = LedgerRootLine(r)

        /** One imported record's line in a peer ledger file. */
        fun peerLedgerLine(r: HiveLedgerRecord): CharSequence = PeerLedgerLine(r)

        fun load(store: SeedStore): HiveStoreIdentity? = store.loadSeed()?.let { fromSeed(it) }

        fun loadOrCreate(store: SeedStore, random: SecureRandom = SecureRandom()): HiveStoreIdentity {
            // An existing seed always wins. A new seed is saved before the identity is returned,
            // so if saveSeed throws, no unpersisted identity escapes.
            store.loadSeed()?.let { return fromSeed(it) }
            val seed = ByteArray(32).also { random.nextBytes(it) }
            store.saveSeed(seed)
            return fromSeed(seed)
        }

        /** 8-char operator pairing code from the unambiguous alphabet (no 0/O/1/I/L). */
        const val PAIRING_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        const val PAIRING_CODE_LENGTH = 8

        fun newPairingCode(random: SecureRandom = SecureRandom()): String {
            val sb = StringBuilder(PAIRING_CODE_LENGTH)
            // There are 31 symbols and 8 positions, giving 31^8 = 852,891,037,441 possible codes.
            repeat(PAIRING_CODE_LENGTH) { sb.append(PAIRING_ALPHABET[random.nextInt(PAIRING_ALPHABET.length)]) }
            return sb.toString()
        }

        fun pairingCodeHash(code: String): String =
            HiveHex.hex(MessageDigest.getInstance("SHA-256").digest(code.toByteArray(Charsets.UTF_8)))

        /** ISO-8601 UTC, second precision (`…T00:00:00Z`). */
        fun isoNowSeconds(nowMs: Long): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                // A new formatter is built per call because SimpleDateFormat is not thread-safe.
                // Locale.US keeps the digits ASCII.
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(nowMs))

        /** ISO-8601 UTC, millisecond precision (`….000Z`). */
        fun isoNowMillis(nowMs: Long): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(nowMs))
    }
}
