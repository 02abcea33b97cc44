package brirorio.holdings.agents

/**
 * Handles may hold any Unicode letter or digit, since isLetterOrDigit is not limited to ASCII.
 */
object AgentsPolicy {
    /** The product domain a handle identifies. */
    const val DOMAIN = "capsa.bsv"

    /** Purchases run on the test network only. */
    const val TESTNET_ONLY = true

    /** Price to claim a handle, in cents. */
    const val CLAIM_CENTS = 500

    /** Valid handle: 2 to 24 chars, letters or digits plus - and _. */
    fun validHandle(h: String): Boolean =
        h.length in 2..24 && h.all { it.isLetterOrDigit() || it == '-' || it == '_' }

    /** The derived address: handle@capsa.bsv. */
    fun addressFor(handle: String): String = "$handle@$DOMAIN"
}
