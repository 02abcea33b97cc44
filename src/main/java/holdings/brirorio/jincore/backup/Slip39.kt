package holdings.brirorio.jincore.backup

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter

/**
 * SLIP-39 2-of-3 Shamir split of a secret, over SLIP-39's GF(256) field and in its mnemonic format.
 *
 * The RS1024 word checksum uses the fixed customization string `"shamir_extendable"`; every share
 * carries the extendable flag and iteration exponent 1. A digest share at x = 254 lets [combine]
 * detect shares that do not belong together.
 *
 * The threshold is 2, meaning any two shares recover the secret alone.
 */
object Slip39 {

    // Iteration exponent written into every share.
    private const val E = 1
    private val CUSTOM = "shamir_extendable".toByteArray(Charsets.US_ASCII)
    private val GEN = intArrayOf(
        0xe0e040, 0x1c1c080, 0x3838100, 0x7070200, 0xe0e0009,
        0x1c0c2412, 0x38086c24, 0x3090fc48, 0x21b1f890, 0x3f3f120,
    )
    // GF(256) log and exp tables (polynomial 0x11B).
    private val EXP = IntArray(255)
    private val LOG = IntArray(256)

    init {
        var x = 1
        for (i in 0 until 255) {
            EXP[i] = x; LOG[x] = i
            // This multiplies x by 3 (x xor 2x), so EXP walks the powers of the generator 3.
            x = x xor (x shl 1); if (x and 0x100 != 0) x = x xor 0x11B
        }
    }

    private class Share(
        val id: Int, val extendable: Int, val iterationExponent: Int,
        val groupIndex: Int, val groupThreshold: Int, val groupCount: Int,
        val memberIndex: Int, val memberThreshold: Int, val value: ByteArray, // secret-derived
    )

    fun split2of3(secret: ByteArray, rng: SecureRandom): List<CharArray> {
        /**
         * The identifier fits the 15 bits the header reserves.
         */
        val id = rng.nextInt(1 shl 15)
        val dEs = feistel(secret, id, encrypt = true)
        val r = ByteArray(dEs.size - 4); rng.nextBytes(r)         // random part of D
        val d = digest(r, dEs)                                     // 4-byte HMAC-SHA256
        /**
         * With threshold 2 every share lies on the line through (254, D) and (255, S); shares 0, 1
         * and 2 are further points on it.
         */
        val shareValues = listOf(254 to d + r, 255 to dEs)         // D, S
        return try {
            (0 until 3).map { x ->
                val value = interpolate(shareValues, x)
                // The interpolated value is zeroed once its words exist, even if encoding throws.
                try { mnemonic(id, x, value) } finally { value.fill(0) }
            }
        } finally {
            dEs.fill(0)
            // share-D lifecycle: zero the digest, its random part and both share values.
            r.fill(0); d.fill(0)
            for ((_, v) in shareValues) v.fill(0)
        }
    }

    fun combine(shares: List<CharArray>): ByteArray {
        val parts = shares.map { parse(it) }
        // share-D lifecycle: the interpolated D envelope is secret-derived.
        return try {
        val id = parts.first().id
        if (!parts.all { it.id == id && it.groupIndex == 0 && it.groupThreshold == 1 && it.groupCount == 1 && it.memberThreshold == 2 && it.extendable == 1 && it.iterationExponent == E })
            throw BackupError.Tampered("shares are not from the same 2-of-3 set")
        val len = parts.first().value.size
        if (!(parts.all { it.value.size == len } && len >= 16 && len % 2 == 0 && (len == 16 || len == 18)))
            throw BackupError.Tampered("share lengths differ or are not a Capsa secret size")
        // Repeated member indices are dropped, and only the first two distinct shares are used.
        val pts = parts.distinctBy { it.memberIndex }.take(2).map { it.memberIndex to it.value }
        if (pts.size < 2) throw BackupError.WeakParams("need 2 different shares")
        val vals = interpolate(pts, 255)            // S, secret-derived
        val dg = interpolate(pts, 254)              // D envelope, secret-derived
        try {
            // D's first 4 bytes must equal the HMAC of S keyed with D's remaining bytes, compared
            // in constant time.
            val check = digest(dg.copyOfRange(4, dg.size), vals)
            if (!MessageDigest.isEqual(check, dg.copyOf(4))) throw BackupError.BadChecksum("shares do not match")
            return feistel(vals, id, encrypt = false)
        } finally { vals.fill(0); dg.fill(0) }
        } finally { for (p in parts) p.value.fill(0) }
    }

    /** Lagrange interpolation at x over GF(256). */
    private fun interpolate(shares: List<Pair<Int, ByteArray>>, x: Int): ByteArray {
        // Evaluating at a stored x would need LOG[0], so that share's value is returned instead.
        shares.find { it.first == x }?.let { return it.second.copyOf() }  // a copy, so the caller may zero it
        var logProd = 0; shares.forEach { logProd += LOG[it.first xor x] }
        val result = ByteArray(shares[0].second.size)
        for ((xi, value) in shares) {
            var basis = logProd - LOG[xi xor x]
            // Each share's own term is LOG[0], which the table leaves at 0, so it adds nothing to
            // the denominator.
            var denom = 0; shares.forEach { denom += LOG[it.first xor xi] }
            // floorMod keeps the exponent in 0..254 even when denom exceeds the numerator.
            basis = Math.floorMod(basis - denom, 255)
            for (j in result.indices) {
                val v = value[j].toInt() and 0xFF
                // Addition in GF(256) is xor; zero bytes have no logarithm and contribute nothing.
                if (v != 0) result[j] = (result[j].toInt() xor EXP[(LOG[v] + basis) % 255]).toByte()
            }
        }
        return result
    }

    private fun digest(rnd: ByteArray, secret: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // SecretKeySpec rejects an empty key, so a one-byte key replaces an empty random part.
        mac.init(SecretKeySpec(if (rnd.isEmpty()) ByteArray(1) else rnd, "HmacSHA256"))
        return mac.doFinal(secret).copyOf(4)
    }

    // 4-round PBKDF2-SHA256 Feistel: password = round index, salt = right half, 5000 iterations.
    private fun feistel(input: ByteArray, id: Int, encrypt: Boolean): ByteArray {
        val half = input.size / 2
        var l = input.copyOfRange(0, half)
        var r = input.copyOfRange(half, input.size)
        // Decryption runs the same rounds in reverse order.
        val rounds = if (encrypt) 0..3 else 3 downTo 0
        var out = ByteArray(0)
        for (round in rounds) {
            val gen = PKCS5S2ParametersGenerator(SHA256Digest())
            gen.init(byteArrayOf(round.toByte()), r, 5000)
            // F is as long as the right half, which assumes an even input length.
            val f = (gen.generateDerivedParameters(r.size * 8) as KeyParameter).key
            val nl = r; out = ByteArray(half) { (l[it].toInt() xor f[it].toInt()).toByte() }
            l.fill(0); r = out; l = nl; f.fill(0)   // intermediate F-output dropped immediately
        }
        // The last round is not swapped: new left half first, then the last round's right half.
        val result = out + l
        // share-D lifecycle: the in-flight Feistel halves are secret-derived.
        l.fill(0); r.fill(0); out.fill(0)
        return result
    }

    private fun mnemonic(id: Int, x: Int, value: ByteArray): CharArray {
        // A 16-byte value is 128 bits, giving 13 words and 2 pad bits; 18 bytes is 144 bits,
        // giving 15 words and 6 pad bits. Adding 4 header and 3 checksum words gives 20 or 22
        // words.
        val valueWords = (value.size * 8 + 9) / 10
        val pad = valueWords * 10 - value.size * 8
        val data = IntArray(4 + valueWords)
        // The 15-bit id, the extendable bit and the 4-bit exponent form 20 bits, split into two
        // 10-bit words.
        data[0] = ((id shl 5) or (1 shl 4) or E) ushr 10                           // ext=1, e=E
        data[1] = ((id shl 5) or (1 shl 4) or E) and 1023
        // Member index x sits in bits 4-7, and the low nibble 1 is member threshold minus one.
        // Group fields stay 0, meaning one group with threshold 1.
        data[2] = (((x shl 4) or 1) ushr 10)                                       // groups=1, member threshold 2
        data[3] = (((x shl 4) or 1) and 1023)
        for (w in 0 until valueWords) {
            var bits = 0
            for (k in 0 until 10) {
                val pos = w * 10 + k - pad
                bits = (bits shl 1) or (if (pos < 0) 0 else (value[pos / 8].toInt() ushr (7 - pos % 8)) and 1)
            }
            data[4 + w] = bits
        }
        val cs = CUSTOM.map { it.toInt() }
        // The checksum words are chosen so the polymod over the whole word list equals 1, which
        // parse checks.
        val m = polymod(cs + data.toList() + listOf(0, 0, 0)) xor 1
        val full = data + intArrayOf((m ushr 20) and 1023, (m ushr 10) and 1023, m and 1023)
        // The words are copied straight into a CharArray so no String holds them; the staged
        // word indices, which carry raw secret-value bits, are zeroed afterwards.
        val words = Wordlists.slip39
        var size = full.size - 1
        for (w in full) size += words[w].length
        val chars = CharArray(size)
        var pos = 0
        full.forEachIndexed { i, w ->
            if (i > 0) chars[pos++] = ' '
            for (c in words[w]) chars[pos++] = c
        }
        data.fill(0); full.fill(0)
        return chars
    }

    private fun parse(m: CharArray): Share {
        val idx = ArrayList<Int>()
        var st = 0
        var i = 0
        while (st < m.size) { while (st < m.size && m[st].isWhitespace()) st++; i = st
            while (i < m.size && !m[i].isWhitespace()) i++
            if (i > st) { val len = i - st; val wi = Wordlists.slip39.indexOfFirst { cand -> 
                cand.length == len && (0 until len).all { cand[it] == m[it + st].lowercaseChar() } }
                if (wi < 0) throw BackupError.BadChecksum("share word not on the SLIP-39 list")
                idx.add(wi) }
            st = i }
        if (idx.size < 20) throw BackupError.BadChecksum("share too short")
        // Exactly 20 (16-byte) or 22 (18-byte) words; reject any other length.
        if (idx.size != 20 && idx.size != 22) throw BackupError.BadChecksum("share length is not 20 or 22 words (16- or 18-byte secret)")
        // 20 words give 130 value bits, pad 2 and 16 bytes; 22 words give 150 bits, pad 6 and 18
        // bytes.
        val padded = (idx.size - 7) * 10
        val pad = padded % 16
        if (pad > 8) throw BackupError.BadChecksum("bad share length")
        if (polymod(CUSTOM.map { it.toInt() } + idx) != 1) throw BackupError.BadChecksum("share checksum failed")
        val id = (idx[0] shl 10) or idx[1]
        val x = (idx[2] shl 10) or idx[3]
        val valueBytes = ByteArray((padded - pad) / 8)
        for (b in 0 until padded) {
            val bit = (idx[b / 10 + 4] ushr (9 - b % 10)) and 1
            // Leading pad bits must be zero.
            if (b < pad) { if (bit != 0) throw BackupError.BadChecksum("bad share padding") }
            else if (bit == 1) {
                val p = b - pad
                valueBytes[p / 8] = (valueBytes[p / 8].toInt() or (0x80 ushr (p % 8))).toByte()
            }
        }
        // Fields unpack in the bit layout mnemonic writes, with thresholds and counts stored minus
        // one.
        return Share(id ushr 5, (id ushr 4) and 1, id and 15, (x ushr 16) and 15,
            ((x ushr 12) and 15) + 1, ((x ushr 8) and 15) + 1, (x ushr 4) and 15, (x and 15) + 1, valueBytes)
    }

    private fun polymod(values: List<Int>): Int {
        var chk = 1
        for (v in values) {
            // The top 10 bits of the 30-bit checksum select which GEN terms are folded in.
            val b = chk ushr 20
            chk = ((chk and 0xFFFFF) shl 10) xor v
            for (k in 0 until 10) if ((b ushr k) and 1 == 1) chk = chk xor GEN[k]
        }
        return chk
    }
}
