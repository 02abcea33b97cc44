package holdings.brirorio.jincore

/** One chunk of a manifest: its SHA-256 hex and its byte length. */
data class HiveChunkRef(val hash: String, val size: Long)
