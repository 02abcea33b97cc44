package holdings.brirorio.jincore

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** A parsed manifest: fields plus the exact bytes it came from (manifestHash is computed over these bytes). */
data class HiveManifest(
    val schema: String,
    val objectHash: String,
    val size: Long,
    val chunkSize: Long,
    val chunks: List<HiveChunkRef>,
    val name: String,
    val kind: String,
    val classification: String,
    val storedRepresentation: String,
    val sourceDeviceId: String,
    val createdAt: String,
    val raw: ByteArray,
) {
    /**
     * Recomputed on every read from raw, not from parsed fields, so it tracks the stored bytes
     * exactly.
     */
    val manifestHash: String
        @Throws(NoSuchAlgorithmException::class) get() = sha256Hex(raw)

    companion object {
        @Throws(NoSuchAlgorithmException::class)
        fun sha256Hex(bytes: ByteArray): String = HiveHex.hex(MessageDigest.getInstance("SHA-256").digest(bytes))
    }
}
