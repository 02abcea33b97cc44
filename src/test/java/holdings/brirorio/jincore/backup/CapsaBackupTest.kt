/*
 * Checks that create turns 16 bytes of entropy, a pass phrase and a device cipher into a text
 * blob, ten words and a device-wrapped copy of those words, and that restore gives the entropy
 * back only for a sound blob with the right words and phrase. argon2Impl and memoryBudget are
 * shared mutable members of CapsaBackup, so tests that swap them rely on reset to put the captured
 * originals back after each test. Damaged blobs are built with forged, which rebuilds the checksum
 * so each case reaches the check whose BackupError it expects.
 */
package holdings.brirorio.jincore.backup

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CapsaBackupTest {
    private val entropy = ByteArray(16) { (it * 7 + 1).toByte() }
    private val phrase = "correct horse battery".toCharArray()
    private val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    private val realArgon2 = CapsaBackup.argon2Impl
    private val realBudget = CapsaBackup.memoryBudget

    /**
     * A new cipher for each create, because each encrypt-mode GCM init without parameters picks a
     * fresh random IV; deviceWrapIv later reads that IV back out of the wrapped bytes.
     */
    private fun wrapCipher() = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }

    /** A fast stand-in for Argon2 so that only one test pays for the real one. */
    private fun fastArgon2() {
        // One SHA-256 over password, salt and the low byte of m and of t, so derivation is instant
        // and gives the same key on every run; PINNED restores only under this exact formula.
        CapsaBackup.argon2Impl = { pw, salt, m, t -> CapsaBackup.sha256(pw + salt + byteArrayOf(m.toByte(), t.toByte())) }
    }

    /** The blob inside a backup text, changed by [edit], re-encoded with a valid text checksum. */
    private fun forged(text: String, edit: (ByteArray) -> ByteArray): String {
        // The last 4 bytes are the old checksum; they are cut before edit, and encodeText adds one
        // that matches the edited bytes.
        val b = B64.decode(text.removePrefix("capsa1:"))!!
        return CapsaBackup.encodeText(edit(b.copyOf(b.size - 4)))
    }

    @After fun reset() {
        CapsaBackup.argon2Impl = realArgon2
        CapsaBackup.memoryBudget = realBudget
    }

    @Test fun passwordBackupRoundTripsWithRealArgon2() {
        val made = CapsaBackup.create(entropy, phrase, wrapCipher())
        assertTrue(made.blob.startsWith("capsa1:"))
        assertEquals(10, String(made.words).split(' ').size)
        assertArrayEquals(entropy, CapsaBackup.restore(made.blob, made.words, phrase))
        val unwrap = Cipher.getInstance("AES/GCM/NoPadding")
        // The device-wrapped copy decrypts under the same key to the very ten words that restore
        // accepted.
        unwrap.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, CapsaBackup.deviceWrapIv(made.deviceWrapped)))
        assertEquals(String(made.words), String(CapsaBackup.unwrapWords(made.deviceWrapped, unwrap)))
    }

    @Test fun restoresPinnedTextAndRefusesDamagedText() {
        fastArgon2()
        assertArrayEquals(entropy, CapsaBackup.restore(PINNED, PINNED_WORDS.toCharArray(), phrase))
        // Toggles the character at index 20, inside the encoded part, between A and B so that it
        // surely changes; this, a cut end, a lost prefix and a non-base64 character must all be
        // BadChecksum, and the bad text labels any failing case.
        val flipped = PINNED.substring(0, 20) + (if (PINNED[20] == 'A') 'B' else 'A') + PINNED.substring(21)
        for (bad in listOf(flipped, PINNED.dropLast(8), PINNED.removePrefix("capsa1:"), "capsa1:abc!"))
            assertThrows(bad, BackupError.BadChecksum::class.java) { CapsaBackup.restore(bad, PINNED_WORDS.toCharArray(), phrase) }
    }

    @Test fun refusesWrongPassPhraseOrWords() {
        fastArgon2()
        val made = CapsaBackup.create(entropy, phrase, wrapCipher())
        // A shortened phrase, an off-list first word and ten valid list words that are not the
        // backup's all give WrongSecret; the off-list message names the word by its 1-based
        // position.
        assertThrows(BackupError.WrongSecret::class.java) { CapsaBackup.restore(made.blob, made.words, "correct horse".toCharArray()) }
        val offList = "zzzz " + String(made.words).substringAfter(' ')
        val e = assertThrows(BackupError.WrongSecret::class.java) { CapsaBackup.restore(made.blob, offList.toCharArray(), phrase) }
        assertEquals("Word 1 is not on the list.", e.message)
        val otherWords = Wordlists.eff.take(10).joinToString(" ")
        assertThrows(BackupError.WrongSecret::class.java) { CapsaBackup.restore(made.blob, otherWords.toCharArray(), phrase) }
    }

    @Test fun refusesTamperedOrTruncatedBackup() {
        fastArgon2()
        val made = CapsaBackup.create(entropy, phrase, wrapCipher())
        // A blob shorter than the header, a changed first byte and a body one byte short all keep
        // a valid checksum and must be Tampered.
        val truncated = forged(made.blob) { it.copyOf(CapsaBackup.HDR_LEN - 1) }
        val badMagic = forged(made.blob) { it.also { b -> b[0] = 'X'.code.toByte() } }
        val cutBody = forged(made.blob) { it.copyOf(it.size - 1) }
        for (bad in listOf(truncated, badMagic, cutBody))
            assertThrows(BackupError.Tampered::class.java) { CapsaBackup.restore(bad, made.words, phrase) }
    }

    @Test fun refusesNewerVersion() {
        fastArgon2()
        val made = CapsaBackup.create(entropy, phrase, wrapCipher())
        val newer = forged(made.blob) { it.also { b -> b[4] = (CapsaBackup.VERSION + 1).toByte() } }
        assertThrows(BackupError.BadVersion::class.java) { CapsaBackup.restore(newer, made.words, phrase) }
    }

    @Test fun refusesWeakParametersAndTooFewWords() {
        fastArgon2()
        val made = CapsaBackup.create(entropy, phrase, wrapCipher())
        val weakM = forged(made.blob) { it.also { b -> b[7] = (b[7] - 1).toByte() } }   // m = MIN_M - 65536
        assertThrows(BackupError.WeakParams::class.java) { CapsaBackup.restore(weakM, made.words, phrase) }
        val nine = String(made.words).substringAfter(' ')
        // Nine words count as weak parameters, not as a wrong secret.
        assertThrows(BackupError.WeakParams::class.java) { CapsaBackup.restore(made.blob, nine.toCharArray(), phrase) }
    }

    @Test fun refusesMemoryBudgetTooSmall() {
        fastArgon2()
        CapsaBackup.memoryBudget = { 400L shl 20 }   // 60 % of it is under the 256 MiB Argon2 needs
        assertThrows(BackupError.TooHeavy::class.java) { CapsaBackup.create(entropy, phrase, wrapCipher()) }
        CapsaBackup.memoryBudget = realBudget
        // This backup is made while the hash formula is still set; only afterwards does argon2Impl
        // throw, and an OutOfMemoryError inside restore must come out as TooHeavy.
        val made = CapsaBackup.create(entropy, phrase, wrapCipher())
        CapsaBackup.argon2Impl = { _, _, _, _ -> throw OutOfMemoryError() }
        assertThrows(BackupError.TooHeavy::class.java) { CapsaBackup.restore(made.blob, made.words, phrase) }
    }

    companion object {
        const val PINNED_WORDS = "defy frugally dreamland undusted caregiver alphabet defog recycling derail expiring"
        /** Made with the fast Argon2 stand-in, salt 0..15, nonce 100..123: pins the header, AEAD and text form. */
        const val PINNED =
            "capsa1:Q1BTQgEBAAQAAAAAAAMBAAECAwQFBgcICQoLDA0ODwEBZGVmZ2hpamtsbW5vcHFyc3R1dnd4eXp7AFCg8jMck4h4Jcbdx" +
            "ZWHz/LoKMDpKjCYRE58GWCDQoXZ7zYGomXsJT3kChNLQYVbU7pKte1cHoFuDJduxj+m8eN40UqlxwuH1LJKwF3s04MhVLn+3bM="
    }
}
