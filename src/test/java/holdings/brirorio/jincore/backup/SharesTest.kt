/*
 * Checks that exportShares splits a word phrase into three shares, any two of which give it back
 * through combineShares. It also checks that shares from another implementation combine, that
 * faulty share sets fail with distinct BackupError types, and that each word list loads only when
 * its contents match a pinned hash.
 */
package holdings.brirorio.jincore.backup

import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SharesTest {
    private val eff = "defy frugally dreamland undusted caregiver alphabet defog recycling derail expiring"
    private val bip39 = "legal winner thank year wave sausage worth useful legal winner thank yellow"

    private fun words(share: CharArray) = String(share).split(' ')

    @Test fun anyTwoOfThreeSharesRecoverTheWords() {
        for ((phrase, shareWords) in listOf(eff to 22, bip39 to 20)) {
            val shares = CapsaBackup.exportShares(phrase.toCharArray())
            assertEquals(3, shares.size)
            shares.forEach { assertEquals(shareWords, words(it).size) }
            // All three pairs, one of them reversed, so neither the choice of shares nor their
            // order matters.
            for (pair in listOf(listOf(0, 1), listOf(2, 0), listOf(1, 2)))
                assertEquals(phrase, String(CapsaBackup.combineShares(pair.map { shares[it] })))
        }
    }

    /** Shares made by an independent SLIP-39 implementation (npm `slip39` 0.1.9, extendable, e = 1). */
    @Test fun combinesReferenceShares() {
        val shares = listOf(
            "faint email academic acid dismiss watch clogs reject render likely equation category alpha salary flavor capacity romp cleanup sled deny",
            "faint email academic always briefing phantom vexed devote afraid violence radar expand program orbit forward install cause kind oasis election",
        )
        assertEquals(bip39, String(CapsaBackup.combineShares(shares.map { it.toCharArray() })))
    }

    @Test fun refusesMixedSetsBadChecksumsAndOneShareTwice() {
        val a = CapsaBackup.exportShares(eff.toCharArray())
        val b = CapsaBackup.exportShares(eff.toCharArray())
        // Two exports of one phrase give different share sets, and mixing them is Tampered; one
        // share given twice is too few distinct shares and counts as WeakParams.
        assertThrows(BackupError.Tampered::class.java) { CapsaBackup.combineShares(listOf(a[0], b[1])) }
        assertThrows(BackupError.WeakParams::class.java) { CapsaBackup.combineShares(listOf(a[0], a[0])) }
        val w = words(a[1]).toMutableList()
        // Index 10 is the eleventh word; another slip39 word there, and then the word bitcoin,
        // must each break the share checksum.
        w[10] = Wordlists.slip39.first { it != w[10] }
        assertThrows(BackupError.BadChecksum::class.java) { CapsaBackup.combineShares(listOf(a[0], w.joinToString(" ").toCharArray())) }
        w[10] = "bitcoin"
        assertThrows(BackupError.BadChecksum::class.java) { CapsaBackup.combineShares(listOf(a[0], w.joinToString(" ").toCharArray())) }
    }

    @Test fun wordListsLoadWithTheirPinnedHashes() {
        assertEquals(listOf(7776, "abacus", "zoom"), with(Wordlists.eff) { listOf(size, first(), last()) })
        assertEquals(listOf(2048, "abandon", "zoo"), with(Wordlists.bip39) { listOf(size, first(), last()) })
        assertEquals(listOf(1024, "academic", "zero"), with(Wordlists.slip39) { listOf(size, first(), last()) })
    }

    @Test fun alteredWordListFailsItsPinnedHash() {
        val path = "holdings/brirorio/jincore/backup/bip39_english.txt"
        val dir = Files.createTempDirectory("wordlists")
        val bytes = Wordlists::class.java.getResourceAsStream("/$path")!!.use { it.readBytes() }
        bytes[0] = 'b'.code.toByte()   // "bbandon"
        Files.createDirectories(dir.resolve(path).parent)
        Files.write(dir.resolve(path), bytes)
        val classes = Wordlists::class.java.protectionDomain.codeSource.location
        // Loads this package afresh, with the altered list ahead of the real one.
        val loader = object : URLClassLoader(arrayOf(dir.toUri().toURL(), classes), javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> =
                if (!name.startsWith("holdings.brirorio.jincore.backup.")) super.loadClass(name, resolve)
                else synchronized(getClassLoadingLock(name)) { findLoadedClass(name) ?: findClass(name) }
            // Resources are looked up only in this loader's own URLs, temp directory first, since
            // the usual parent-first lookup would return the unaltered list.
            override fun getResource(name: String) = findResource(name)
        }
        val lists = loader.loadClass(Wordlists::class.java.name)
        // Wordlists is a Kotlin object, so reflection reaches it through its static INSTANCE field
        // and the getBip39 getter; the failure from loading the list arrives wrapped in
        // InvocationTargetException.
        val e = assertThrows(InvocationTargetException::class.java) { lists.getMethod("getBip39").invoke(lists.getField("INSTANCE").get(null)) }
        assertTrue(e.cause is IllegalStateException && "pinned hash" in e.cause!!.message!!)
    }
}
