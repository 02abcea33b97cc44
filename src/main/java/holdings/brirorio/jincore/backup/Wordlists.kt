package holdings.brirorio.jincore.backup

/**
 * Loads the three pinned word lists from the jar resources, verifying each against a pinned SHA-256
 * so that a corrupted or substituted list fails loudly.
 */
object Wordlists {

    /**
     * Loaded on first access, so a missing resource or failed check throws then, not at startup.
     */
    val eff: List<String> by lazy {
        load("eff_large_wordlist.txt", 7776,
            "addd35536511597a02fa0a9ff1e5284677b8883b83e986e43f15a3db996b903e")
    }

    val bip39: List<String> by lazy {
        load("bip39_english.txt", 2048,
            "2f5eed53a4727b4bf8880d8f3f199efc90e58503646d9ff8eff3a2ed3b24dbda")
    }

    val slip39: List<String> by lazy {
        load("slip39_english.txt", 1024,
            "bcc4555340332d169718aed8bf31dd9d5248cb7da6e5d355140ef4f1e601eec3")
    }

    private fun load(name: String, expectedSize: Int, expectedSha256Hex: String): List<String> {
        val bytes = Wordlists::class.java.getResourceAsStream("/holdings/brirorio/jincore/backup/$name")!!
            .use { it.readBytes() }
        // The hash covers the raw resource bytes before any parsing, so even a whitespace or
        // line-ending change fails here.
        val actual = CapsaBackup.sha256(bytes).joinToString("") { "%02x".format(it) }
        check(actual == expectedSha256Hex) { "word list $name does not match its pinned hash" }
        val lines = String(bytes, Charsets.UTF_8).lines().filter { it.isNotBlank() }
        // Lines may carry leading columns such as the EFF dice digits; the word is the last token.
        val words = lines.map { line ->
            line.trim().split(Regex("\\s+")).last()
        }
        // The hash already pins the content, so this count only confirms that blank-line filtering
        // and last-token extraction kept every word.
        check(words.size == expectedSize)
        return words
    }
}
