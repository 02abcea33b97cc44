package holdings.brirorio.jincore

/** A v2 pack's tile/panel motif. */
data class PackTiles(val shape: String, val columns: Int, val borderDp: Int)
