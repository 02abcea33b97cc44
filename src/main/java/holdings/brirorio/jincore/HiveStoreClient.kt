/*
 * Implements a signed HTTP client for a content-addressed hive store, with JSON calls, single
 * chunks and manifests, and whole-file upload and download. Each request builds a header map,
 * adding signature headers from signHeaders when an identity is present, then hands the method,
 * the URL built from base plus the internal route, the headers and an optional body stream to the
 * transport. JSON responses pass through parseJsonResult into HiveResult.Ok or Err, and any thrown
 * exception becomes a status-0 NETWORK error. putFile and getFile build on the chunk and manifest
 * calls, and the downloads check hashes locally before renaming a .part file into place.
 */
package holdings.brirorio.jincore

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The hive-store protocol client. When an identity is present, every request
 * is signed with it.
 *
 * `base` is an OPAQUE string. Do NOT reconstruct it from host/port
 * or re-encode any component. Auth canonical text binds only the per-request
 * internal route, never the base URL or its path prefix.
 */
class HiveStoreClient(
    baseUrl: String,
    private val identity: HiveStoreIdentity?,
    private val transport: HiveTransport = HttpHiveTransport(),
    private val clockMs: () -> Long = WallClock,
    private val random: SecureRandom = SecureRandom(),
) {
    companion object {
        const val EMPTY_SHA256: String = ""

        /**
         * Returns the hex form of the SHA-256 digest. Every body hash bound into a signature and
         * every local re-verification uses it.
         */
        fun sha256Hex(bytes: ByteArray): String =
            HiveHex.hex(MessageDigest.getInstance("SHA-256").digest(bytes))

        /**
         * Hashes the UTF-8 bytes of the text, so equal strings always give equal hashes.
         */
        fun sha256Hex(text: String): String = sha256Hex(text.toByteArray(Charsets.UTF_8))
    }

    val base: String = baseUrl.trimEnd('/')

    /** Path part of the base URL; empty when it is only "/" or the URL does not parse. */
    val signingPrefix: String = try {
        val path = URL(base).path ?: ""
        if (path != "/") path.trimEnd('/') else ""
    } catch (e: Exception) {
        ""
    }

    // ── Auth ─────────────────────────────────────────────────────────────

    fun canonicalText(method: String, internalRoute: String, bodySha256: String, ts: String, nonce: String): String {
        // Throws when there is no identity, so unsigned clients must never reach this.
        val fp = identity?.fingerprint ?: throw IllegalStateException("signing requires an identity")
        // Joins seven lines with newlines: a fixed tag, the fingerprint, the method in upper case,
        // the route, the body hash, the timestamp and the nonce. A caller passing "get" therefore
        // signs the same text as one passing "GET".
        return "jin-hive-store-auth\n$fp\n${method.uppercase()}\n$internalRoute\n$bodySha256\n$ts\n$nonce"
    }

    /** Sign headers for an arbitrary bodySha256 (json → hash of body bytes; stream → bodySha256 arg). */
    fun signHeaders(method: String, internalRoute: String, bodySha256: String): Map<String, String> {
        val id = identity ?: throw IllegalStateException("signing requires an identity")
        // The timestamp is the clock's millisecond count in decimal, and it is sent as x-hive-ts
        // so the other side can rebuild the same canonical text.
        val ts = clockMs().toString()
        // A fresh 16-byte nonce from the SecureRandom on every call makes two signatures over the
        // same request differ.
        val nonceBytes = ByteArray(16).also { random.nextBytes(it) }
        val nonce = HiveHex.hex(nonceBytes)
        val sig = id.signHex(canonicalText(method, internalRoute, bodySha256, ts, nonce))
        // linkedMapOf keeps the header order stable, and all four values come from this one call,
        // so ts and nonce always match the signed text.
        return linkedMapOf(
            "x-hive-device" to id.nodeId,
            "x-hive-ts" to ts,
            "x-hive-nonce" to nonce,
            "x-hive-sig" to sig,
        )
    }

    /** Sign headers with a caller-supplied timestamp and nonce. */
    fun signHeadersFixed(method: String, internalRoute: String, bodySha256: String, ts: String, nonce: String): Map<String, String> {
        // Same as signHeaders but deterministic, because the caller fixes ts and nonce; repeated
        // calls with equal arguments give the same headers as long as signHex is deterministic.
        val id = identity ?: throw IllegalStateException("signing requires an identity")
        val sig = id.signHex(canonicalText(method, internalRoute, bodySha256, ts, nonce))
        return linkedMapOf("x-hive-device" to id.nodeId, "x-hive-ts" to ts, "x-hive-nonce" to nonce, "x-hive-sig" to sig)
    }

    /** Resolve a root-relative internal route against the opaque base. */
    private fun urlFor(internalRoute: String): String = base + internalRoute

    /**
     * Reads the whole body into memory and closes the stream through use, even when reading
     * throws.
     */
    private fun readAll(resp: HiveResponse): ByteArray = resp.body.use { it.readBytes() }

    private fun jsonRequest(
        method: String,
        internalRoute: String,
        bodySha256: String,
        body: ByteArray?,
        extraHeaders: Map<String, String> = emptyMap(),
    ): HiveResult<Map<String, Any?>> {
        // Order matters: signature headers go in first, then extraHeaders, which could replace
        // them, then content-length, which overrides any value given in extraHeaders.
        val headers = LinkedHashMap<String, String>()
        if (identity != null) headers.putAll(signHeaders(method, internalRoute, bodySha256))
        headers.putAll(extraHeaders)
        // With no body the length stays null, no content-length header is sent, and the transport
        // gets -1.
        val declaredContentLength = body?.size?.toLong()
        if (declaredContentLength != null) {
            headers["content-length"] = declaredContentLength.toString()
        }
        return try {
            val resp = transport.request(method, urlFor(internalRoute), headers,
                body?.inputStream(), declaredContentLength ?: -1)
            val raw = readAll(resp)
            parseJsonResult(resp.status, raw)
        } catch (e: Exception) {
            // Any exception, whether from the transport or from reading, is reported as status 0
            // with isNetwork set, rather than thrown.
            HiveResult.Err(0, "NETWORK", e.message ?: "network error", isNetwork = true)
        }
    }

    /**
     * Body text that is not a JSON object gives null here rather than an exception.
     */
    private fun parseJsonResult(status: Int, raw: ByteArray): HiveResult<Map<String, Any?>> {
        val text = String(raw, Charsets.UTF_8)
        val parsed = try { HiveJson.parseObject(text) } catch (e: Exception) { null }
        // A 200 response whose JSON carries ok=false is still an error. A 404 with no code field
        // gets the code "HTTP_404", and its message falls back to the first 200 characters of the
        // body.
        if (status >= 400 || parsed?.get("ok") == false) {
            val code = (parsed?.get("code") as? String) ?: "HTTP_$status"
            val message = (parsed?.get("error") as? String) ?: text.take(200)
            return HiveResult.Err(status, code, message, isNetwork = false)
        }
        // Reached only when the status is below 400 but the body did not parse; the message quotes
        // at most 120 characters.
        if (parsed == null) {
            return HiveResult.Err(status, "", "response was not JSON: ${text.take(120)}", isNetwork = false)
        }
        // A parsed object with no ok field at all counts as success.
        return HiveResult.Ok(parsed, status)
    }

    // ── Methods ──────────────────────────────────────────────────────────

    fun health(): HiveResult<Map<String, Any?>> = try {
        // Sends no signature headers even when an identity is present.
        val resp = transport.request("GET", urlFor("/health"), emptyMap(), null, -1)
        parseJsonResult(resp.status, readAll(resp))
    } catch (e: Exception) {
        HiveResult.Err(0, "NETWORK", e.message ?: "network error", isNetwork = true)
    }

    /**
     * Each plain GET below goes through jsonRequest with no body, so it is signed whenever an
     * identity exists.
     */
    fun list(): HiveResult<Map<String, Any?>> = jsonRequest("GET", "/v1/objects", "", null)

    fun verify(objectHash: String): HiveResult<Map<String, Any?>> =
        jsonRequest("GET", "/v1/verify/$objectHash", "", null)

    fun ledgerVerify(): HiveResult<Map<String, Any?>> =
        jsonRequest("GET", "/v1/ledger/verify", "", null)

    fun ledgerRecords(): HiveResult<Map<String, Any?>> =
        jsonRequest("GET", "/v1/ledger/records", "", null)

    fun gossipSummary(): HiveResult<Map<String, Any?>> =
        jsonRequest("GET", "/v1/gossip/summary", "", null)

    fun gossipLedger(): HiveResult<Map<String, Any?>> =
        jsonRequest("GET", "/v1/gossip/ledger", "", null)

    fun postGossipLedger(deviceId: String, records: List<LinkedHashMap<String, Any?>>): HiveResult<Map<String, Any?>> {
        // The map is insertion-ordered, so the serialized payload puts deviceId before records.
        val payload = linkedMapOf<String, Any?>("deviceId" to deviceId, "records" to records)
        // The hash is taken from these exact bytes, and the same bytes are sent, so the signed
        // body hash matches what goes on the wire.
        val bytes = HiveCanon.stringifyOrdered(payload).toByteArray(Charsets.UTF_8)
        val hash = sha256Hex(bytes)
        return jsonRequest(
            "POST", "/v1/gossip/ledger", hash, bytes,
            mapOf("content-type" to "application/json"),
        )
    }

    fun declare(role: String, quotaBytes: Long, freeBytes: Long, accepts: List<String>): HiveResult<Map<String, Any?>> {
        // Field order here fixes the order of the serialized JSON, and so the body hash that is
        // signed.
        val payload = linkedMapOf<String, Any?>(
            "role" to role,
            "quotaBytes" to quotaBytes,
            "freeBytes" to freeBytes,
            "accepts" to accepts,
        )
        val bytes = HiveCanon.stringifyOrdered(payload).toByteArray(Charsets.UTF_8)
        val hash = sha256Hex(bytes)
        return jsonRequest(
            "POST", "/v1/storage/declared", hash, bytes,
            mapOf("content-type" to "application/json"),
        )
    }

    /** PUT one content-addressed chunk. */
    fun putChunk(data: ByteArray): HiveResult<Map<String, Any?>> =
        putChunk(data.inputStream(), data.size.toLong(), sha256Hex(data))

    /**
     * PUT a chunk from a stream. The caller supplies the already-computed body
     * hash, which the auth canonical text binds; a negative [length] omits the
     * content-length header.
     */
    fun putChunk(input: InputStream, length: Long, chunkHash: String): HiveResult<Map<String, Any?>> {
        // The chunk hash is used twice: as the route key and as the signed body hash. A caller
        // must therefore pass the real SHA-256 of the streamed bytes.
        val route = "/v1/chunks/$chunkHash"
        val headers = LinkedHashMap<String, String>()
        if (identity != null) headers.putAll(signHeaders("PUT", route, chunkHash))
        // Set after signing; content-type is not part of the canonical text.
        headers["content-type"] = "application/octet-stream"
        if (length >= 0) headers["content-length"] = length.toString()
        return try {
            // The stream is handed over unread; the transport receives the length as given, which
            // is -1 when unknown.
            val resp = transport.request("PUT", urlFor(route), headers, input, length)
            parseJsonResult(resp.status, readAll(resp))
        } catch (e: Exception) {
            HiveResult.Err(0, "NETWORK", e.message ?: "network error", isNetwork = true)
        }
    }

    /** GET a chunk; ALWAYS re-verify sha256 locally against the requested hash. */
    fun getChunk(hash: String): HiveResult<ByteArray> {
        // Signed with the fixed empty body hash used by every bodiless request in this file.
        val route = "/v1/chunks/$hash"
        val headers = LinkedHashMap<String, String>()
        if (identity != null) headers.putAll(signHeaders("GET", route, ""))
        return try {
            val resp = transport.request("GET", urlFor(route), headers, null, -1)
            val raw = readAll(resp)
            // For status 400 and up, parseJsonResult always returns Err, so the code and message
            // come from the server's JSON when present.
            if (resp.status >= 400) {
                val fail = parseJsonResult(resp.status, raw)
                return HiveResult.Err(
                    resp.status,
                    (fail as? HiveResult.Err)?.code ?: "HTTP_${resp.status}",
                    (fail as? HiveResult.Err)?.message ?: "chunk fetch failed",
                )
            }
            // The bytes are hashed exactly as received and compared as a string with the requested
            // hash. A mismatch is an error even when the status was 2xx.
            val localHash = sha256Hex(raw)
            // Local re-verification of the content against the requested hash.
            if (localHash != hash) {
                return HiveResult.Err(resp.status, "LOCAL_HASH_MISMATCH",
                    "GET chunk hash mismatch: wanted $hash, got $localHash")
            }
            HiveResult.Ok(raw, resp.status)
        } catch (e: Exception) {
            HiveResult.Err(0, "NETWORK", e.message ?: "network error", isNetwork = true)
        }
    }

    /** PUT a manifest. The signature binds the sha256 of the EXACT bytes sent. */
    fun putManifest(raw: ByteArray, objectHash: String, admission: String = "put"): HiveResult<Map<String, Any?>> =
        jsonRequest(
            "PUT", "/v1/manifests/$objectHash", sha256Hex(raw), raw,
            mapOf("content-type" to "application/json", "x-hive-admission" to admission),
        )

    /** GET a manifest's raw bytes. */
    fun getManifestRaw(objectHash: String): HiveResult<ByteArray> {
        // Unlike getChunk, the manifest bytes are returned without any local hash check against
        // objectHash.
        val route = "/v1/manifests/$objectHash"
        val headers = LinkedHashMap<String, String>()
        if (identity != null) headers.putAll(signHeaders("GET", route, ""))
        return try {
            val resp = transport.request("GET", urlFor(route), headers, null, -1)
            val raw = readAll(resp)
            if (resp.status >= 400) {
                val fail = parseJsonResult(resp.status, raw)
                return HiveResult.Err(resp.status,
                    (fail as? HiveResult.Err)?.code ?: "HTTP_${resp.status}",
                    (fail as? HiveResult.Err)?.message ?: "manifest fetch failed")
            }
            HiveResult.Ok(raw, resp.status)
        } catch (e: Exception) {
            HiveResult.Err(0, "NETWORK", e.message ?: "network error", isNetwork = true)
        }
    }

    // ── High-level progressive file ops ──────────────────────────────────

    data class PutFileResult(
        val objectHash: String,
        val manifestHash: String?,
        val size: Long,
        val chunksSent: Int,
        val chunksDeduped: Int,
        val deduplicated: Boolean,
        val ledgerSeq: Long?,
        val status: Int,
    )

    /**
     * Progressively hash-while-upload a file WITHOUT loading it whole: pass 1
     * streams the file and incrementally sha256s while recording chunk
     * boundaries; pass 2 reads each chunk and PUTs it keyed by its hash.
     * Then PUT the manifest under the FINAL whole-file hash.
     */
    fun putFile(file: File, name: String = file.name, kind: String = "application/octet-stream",
                classification: String = "device-sealed", representation: String = "sealed-bytes",
                admission: String = "put"): HiveResult<PutFileResult> {
        /**
         * Checked before any file I/O, because chunk and manifest uploads need signing and the
         * manifest embeds identity.nodeId.
         */
        if (identity == null) return HiveResult.Err(0, "NO_IDENTITY", "putFile requires an identity")
        val totalSize = file.length()
        val refs = ArrayList<HiveChunkRef>()

        // Pass 1: progressive hash + boundaries.
        val objDigest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { fis ->
            var remaining = totalSize
            // A zero-length file skips the loop below and gets one ref of size 0 with the hash of
            // empty input.
            if (totalSize == 0L) {
                // An empty file is recorded as a single empty chunk.
                objDigest.update(ByteArray(0))
                refs += HiveChunkRef(sha256Hex(ByteArray(0)), 0L)
            }
            while (remaining > 0) {
                // Chunks are CHUNK_SIZE bytes except the last; a file of 2×CHUNK_SIZE+10 bytes
                // gets three refs: two of CHUNK_SIZE and one of 10.
                val want = minOf(HiveStore.CHUNK_SIZE.toLong(), remaining).toInt()
                val buf = fis.readNBytesCompat(want)
                // A read shorter than expected, for example because the file shrank since length()
                // was taken, aborts before anything is uploaded.
                if (buf.size != want) return HiveResult.Err(0, "SHORT_READ", "short read during hash pass")
                // The same buffer feeds both the whole-file digest and the per-chunk hash, so the
                // file is read only once in this pass.
                objDigest.update(buf)
                val h = sha256Hex(buf)
                refs += HiveChunkRef(h, want.toLong())
                remaining -= want
            }
        }
        /**
         * The object hash is the digest over all chunks in order, which equals the SHA-256 of the
         * whole file.
         */
        val objectHash = HiveHex.hex(objDigest.digest())

        // Pass 2: upload each chunk (dedup-aware).
        var chunksSent = 0; var chunksDeduped = 0
        /**
         * The second pass reopens the file and reads it again using the boundaries from pass 1, so
         * at most one chunk is held in memory at a time.
         */
        FileInputStream(file).use { fis ->
            for (ref in refs) {
                // The empty-file ref is sent as an empty body without reading the stream.
                val body = if (ref.size == 0L) ByteArray(0) else fis.readNBytesCompat(ref.size.toInt())
                val put = putChunk(body)
                when (put) {
                    is HiveResult.Ok -> {
                        // A chunk is counted as deduped only when the response has deduplicated
                        // set to true; otherwise it counts as sent.
                        if (put.value["deduplicated"] == true) chunksDeduped++ else chunksSent++
                    }
                    is HiveResult.Err -> return put
                }
            }
        }

        // Build + sign + PUT the manifest under the FINAL whole-file hash.
        val manifestBytes = HiveStore.buildManifestBytesStatic(
            objectHash,
            totalSize,
            refs,
            name, kind, classification,
            representation,
            identity.nodeId,
            HiveStoreIdentity.isoNowMillis(clockMs()),
        )
        /**
         * Reached only after every chunk upload succeeded. A chunk error returns early, and chunks
         * already uploaded stay on the server.
         */
        val put = putManifest(manifestBytes, objectHash, admission)
        /**
         * On success, manifestHash is null when the response lacks a string value, and ledgerSeq
         * accepts any JSON number.
         */
        return when (put) {
            is HiveResult.Ok -> HiveResult.Ok(
                PutFileResult(objectHash,
                    put.value["manifestHash"] as? String,
                    totalSize, chunksSent, chunksDeduped,
                    put.value["deduplicated"] == true,
                    (put.value["ledgerSeq"] as? Number)?.toLong(),
                    put.status),
                put.status)
            is HiveResult.Err -> put
        }
    }

    /** Fetch a file: manifest → ordered chunks → concat while re-verifying the handle. */
    fun getFile(objectHash: String, outfile: File): HiveResult<Long> {
        val mraw = getManifestRaw(objectHash)
        // A manifest fetch error is returned unchanged, while a parse exception becomes
        // BAD_MANIFEST.
        val manifest = when (mraw) {
            is HiveResult.Ok -> try { HiveStore.parseManifestStatic(mraw.value) }
                catch (e: Exception) { return HiveResult.Err(0, "BAD_MANIFEST", e.message ?: "manifest did not parse") }
            is HiveResult.Err -> return mraw
        }
        outfile.parentFile?.mkdirs()
        // The .part file sits next to the target, or in the current directory when the target has
        // no parent, so the later rename stays in the same directory.
        val tmp = File(outfile.parentFile ?: File("."), outfile.name + ".part")
        val objDigest = MessageDigest.getInstance("SHA-256")
        var written = 0L
        try {
            FileOutputStream(tmp).use { out ->
                for (ref in manifest.chunks) {
                    // Each chunk's content hash has already been checked inside getChunk; here
                    // only its size against the manifest is checked.
                    val got = getChunk(ref.hash)
                    when (got) {
                        is HiveResult.Ok -> {
                            if (got.value.size.toLong() != ref.size) {
                                tmp.delete()
                                // Every early return deletes the temp file first, so a failed
                                // download leaves no .part file.
                                return HiveResult.Err(0, "CHUNK_SIZE_MISMATCH", "chunk size mismatch for ${ref.hash}")
                            }
                            objDigest.update(got.value); written += got.value.size
                            out.write(got.value)
                        }
                        is HiveResult.Err -> { tmp.delete(); return got }
                    }
                }
                // Flushes the data to disk before the stream is closed and the file renamed.
                out.fd.sync()
            }
        } catch (e: Exception) {
            tmp.delete()
            // Any exception while fetching or writing is reported as status 0 with isNetwork set.
            return HiveResult.Err(0, "NETWORK", e.message ?: "write failed", isNetwork = true)
        }
        val finalHash = HiveHex.hex(objDigest.digest())
        // Both the whole-object hash and the byte total must match the manifest before the file is
        // exposed under its final name.
        if (finalHash != objectHash || written != manifest.size) {
            tmp.delete()
            return HiveResult.Err(0, "LOCAL_HASH_MISMATCH", "GET object hash mismatch: wanted $objectHash, got $finalHash")
        }
        // When the rename fails, the content is copied through memory in one piece and the .part
        // file is removed.
        if (!tmp.renameTo(outfile)) {
            // fall back to copying when the rename fails
            outfile.writeBytes(tmp.readBytes()); tmp.delete()
        }
        // The result carries the number of bytes written.
        return HiveResult.Ok(written, 200)
    }

    /** Streaming single-object GET into a .part file, verified locally, then renamed. */
    fun getObjectToFile(objectHash: String, outfile: File): HiveResult<Long> {
        val route = "/v1/objects/$objectHash"
        val headers = LinkedHashMap<String, String>()
        if (identity != null) headers.putAll(signHeaders("GET", route, ""))
        // The temp path is computed before the try so the catch can delete it.
        val tmp = File(outfile.parentFile ?: File("."), outfile.name + ".part")
        return try {
            val resp = transport.request("GET", urlFor(route), headers, null, -1)
            // An error body is read whole only to pull the code and message; no file is created in
            // that case.
            if (resp.status >= 400) {
                val fail = parseJsonResult(resp.status, readAll(resp))
                return HiveResult.Err(resp.status,
                    (fail as? HiveResult.Err)?.code ?: "HTTP_${resp.status}",
                    (fail as? HiveResult.Err)?.message ?: "object fetch failed")
            }
            outfile.parentFile?.mkdirs()
            val objDigest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            FileOutputStream(tmp).use { out ->
                resp.body.use { ins ->
                    val buf = ByteArray(8192)
                    // Streams in 8192-byte pieces, so memory use does not grow with the object
                    // size; a read of 0 bytes just loops again.
                    while (true) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        if (n == 0) continue
                        objDigest.update(buf, 0, n)
                        out.write(buf, 0, n)
                        written += n
                    }
                }
                out.fd.sync()
            }
            // Only the hash is checked here; there is no manifest, so no expected size to compare
            // with.
            val finalHash = HiveHex.hex(objDigest.digest())
            if (finalHash != objectHash) {
                tmp.delete()
                return HiveResult.Err(0, "LOCAL_HASH_MISMATCH", "GET object hash mismatch: wanted $objectHash, got $finalHash")
            }
            // Uses the same rename-or-copy step as getFile.
            if (!tmp.renameTo(outfile)) { outfile.writeBytes(tmp.readBytes()); tmp.delete() }
            HiveResult.Ok(written, resp.status)
        } catch (e: Exception) {
            // Any exception, including a write failure, removes the partial file.
            tmp.delete()
            HiveResult.Err(0, "NETWORK", e.message ?: "network error", isNetwork = true)
        }
    }
}
