/*
 * Declares seed storage; loadDiagnosed wraps loadSeed so a null result becomes Absent and any
 * thrown exception becomes Damaged.
 */
package holdings.brirorio.jincore

/**
 * Platform secure storage for the seed.
 */
interface SeedStore {
    fun loadSeed(): ByteArray?
    fun saveSeed(seed: ByteArray)
    fun clear()
    fun loadDiagnosed(): SeedLoad = try {
        val s = loadSeed()
        if (s != null) SeedLoad.Present(s) else SeedLoad.Absent
    } catch (e: Exception) {
        // Records only the exception's class name, not its message.
        SeedLoad.Damaged("reading the saved key", e.javaClass.simpleName)
    }
}
