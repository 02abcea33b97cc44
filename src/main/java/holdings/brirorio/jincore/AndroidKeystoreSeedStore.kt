package holdings.brirorio.jincore

import android.content.Context
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stores the 32-byte identity seed sealed with an AES key from [StoreKey].
 *
 * AES/GCM/NoPadding with 12-byte IV, written base64 as version || IV || ciphertext || tag.
 */
class AndroidKeystoreSeedStore(private val file: File) : SeedStore {

    companion object {
        const val WRAP_ALIAS = "jin-hive-seed-wrap-v1"

        /** The app's seed store: `identity.seed.sealed` under `filesDir/hivestore`. */
        fun forApp(ctx: android.content.Context): AndroidKeystoreSeedStore {
            val dir = File(ctx.filesDir, "hivestore").apply { mkdirs() }
            return AndroidKeystoreSeedStore(File(dir, "identity.seed.sealed"))
        }

        /** Encrypt a 32-byte seed with the given AES key. Returns version||iv||ciphertext||tag. */
        fun sealSeed(key: SecretKey, seed: ByteArray): ByteArray {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, key)
            val iv = c.iv ?: error("cipher produced no IV")
            require(iv.size == 12) { "unexpected GCM IV size ${iv.size}" }
            return byteArrayOf(1) + iv + c.doFinal(seed)
        }

        /** Decrypt a sealed seed with the given AES key. Returns null if the
         *  layout is wrong (e.g. unknown version byte, short blob). Throws
         *  on tag mismatch. */
        fun openSeed(key: SecretKey, raw: ByteArray): ByteArray? {
            // version byte + 12-byte IV + 16-byte tag
            if (raw.size < 29) return null
            if (raw[0] != 1.toByte()) return null
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(
                Cipher.DECRYPT_MODE, key,
                GCMParameterSpec(128, raw.copyOfRange(1, 13))
            )
            return c.doFinal(raw, 13, raw.size - 13)
        }
    }

    override fun loadSeed(): ByteArray? = (loadDiagnosed() as? SeedLoad.Present)?.seed

    override fun loadDiagnosed(): SeedLoad {
        // Absent only when the file isn't there. A read error, an empty or undecodable
        // file, or a failed unseal are all reported as Damaged.
        if (!file.exists()) return SeedLoad.Absent
        val blob = try {
            file.readText().trim()
        } catch (e: Exception) {
            return SeedLoad.Damaged(step = "reading the saved key file", errorName = e.javaClass.simpleName)
        }
        if (blob.isEmpty()) return SeedLoad.Damaged(step = "reading the saved key", errorName = "StoredKeyUnreadable")
        val decoded = try {
            HiveHex.b64StdDecode(blob)
        } catch (e: Exception) {
            return SeedLoad.Damaged(step = "reading the saved key", errorName = e.javaClass.simpleName)
        }
        val seed = try {
            openSeed(StoreKey.aes(WRAP_ALIAS), decoded)
        } catch (e: Exception) {
            return SeedLoad.Damaged(step = "unsealing the saved key", errorName = e.javaClass.simpleName)
        }
        return if (seed?.size == 32) SeedLoad.Present(seed)
        else SeedLoad.Damaged(step = "unsealing the saved key", errorName = "StoredKeyUnreadable")
    }

    override fun saveSeed(seed: ByteArray) {
        require(seed.size == 32) { "seed must be 32 bytes" }
        val enc = sealSeed(StoreKey.aes(WRAP_ALIAS), seed)
        // Write to a temp file, then rename over the real one.
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(HiveHex.b64StdEncode(enc))
        // If the rename fails, write the real file directly.
        if (!tmp.renameTo(file)) file.writeText(HiveHex.b64StdEncode(enc))
    }

    /**
     * Forget the stored seed — the file is deleted, so [loadDiagnosed] reports it Absent,
     * never Damaged. The Keystore key is not deleted here.
     */
    override fun clear() {
        try { file.delete() } catch (_: Exception) {}
    }
}
