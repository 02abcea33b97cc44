package holdings.brirorio.jincore

/** Result of reading the seed: distinguishes "no seed" from a damaged store. */
sealed class SeedLoad {
    data class Present(val seed: ByteArray) : SeedLoad()
    object Absent : SeedLoad()
    /**
     * step names the operation that failed; errorName is only the exception's simple class name.
     */
    data class Damaged(val step: String, val errorName: String) : SeedLoad()
}
