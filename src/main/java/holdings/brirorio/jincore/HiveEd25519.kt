/*
 * Derives Ed25519 public keys, signs and verifies messages using BigInteger arithmetic mod Q, and
 * wraps seeds and public keys in fixed-prefix DER framing. Points are kept in extended coordinates
 * and combined by a single addition formula. scalarMult uses that formula to build every public
 * key, nonce point and verification term. expandSeed hashes and clamps a 32-byte seed into the
 * secret scalar and nonce prefix that publicKey and sign share. verify decodes points strictly and
 * returns false on malformed input instead of throwing.
 */
package holdings.brirorio.jincore

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Pure-Kotlin Ed25519 (RFC 8032, no deps).
 *
 * NOT constant-time: all arithmetic runs on BigInteger.
 */
object HiveEd25519 {
    private val Q = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
    private val L = BigInteger.ONE.shiftLeft(252).add(BigInteger("27742317777372353535851937790883648493"))
    private val D = BigInteger.valueOf(-121665).multiply(modInv(BigInteger.valueOf(121666))).mod(Q)
    /**
     * I = 2^((Q-1)/4) is a square root of -1 mod Q; it corrects a candidate root whose square came
     * out as -r.
     */
    private val I = BigInteger.TWO.modPow(Q.subtract(BigInteger.ONE).divide(BigInteger.valueOf(4)), Q)
    private val BY = BigInteger.valueOf(4).multiply(modInv(BigInteger.valueOf(5))).mod(Q)
    private val BX = xRecover(BY)

    /**
     * Affine x = X/Z and y = Y/Z, with T = XY/Z, so pointAdd needs no inversions.
     */
    private class ExtPoint(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)

    private val B = run {
        val t = BX.multiply(BY).mod(Q)
        ExtPoint(BX, BY, BigInteger.ONE, t)
    }
    private val IDENTITY = ExtPoint(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

    /**
     * Fermat inversion a^(Q-2) mod Q; reducing first accepts negative inputs, and any multiple of
     * Q is rejected.
     */
    private fun modInv(a: BigInteger): BigInteger {
        val r = a.mod(Q)
        require(r.signum() != 0) { "inverse of zero" }
        return r.modPow(Q.subtract(BigInteger.TWO), Q)
    }

    private fun xRecover(y: BigInteger): BigInteger {
        val num = y.multiply(y).subtract(BigInteger.ONE)
        val den = D.multiply(y).multiply(y).add(BigInteger.ONE)
        val x2 = num.multiply(modInv(den))
        val r = x2.mod(Q)
        var x = r.modPow(Q.add(BigInteger.valueOf(3)).divide(BigInteger.valueOf(8)), Q)
        if (x.multiply(x).subtract(r).mod(Q).signum() != 0) x = x.multiply(I).mod(Q)
        // Picks the even root, e.g. x = 3 becomes Q - 3, which is even because Q is odd.
        if (x.testBit(0)) x = Q.subtract(x)
        return x
    }

    /**
     * Unified addition for the a = -1 twisted Edwards curve with no special case for p == r, so
     * pointDouble can reuse it; Z is not normalized to 1.
     */
    private fun pointAdd(p: ExtPoint, r: ExtPoint): ExtPoint {
        val a = p.y.subtract(p.x).multiply(r.y.subtract(r.x)).mod(Q)
        val b = p.y.add(p.x).multiply(r.y.add(r.x)).mod(Q)
        val c = p.t.multiply(BigInteger.TWO).multiply(D).multiply(r.t).mod(Q)
        val d = p.z.multiply(BigInteger.TWO).multiply(r.z).mod(Q)
        val e = b.subtract(a).mod(Q)
        val f = d.subtract(c).mod(Q)
        val g = d.add(c).mod(Q)
        val h = b.add(a).mod(Q)
        val x = e.multiply(f).mod(Q)
        val y = g.multiply(h).mod(Q)
        val z = f.multiply(g).mod(Q)
        val t = e.multiply(h).mod(Q)
        return ExtPoint(x, y, z, t)
    }

    private fun pointDouble(p: ExtPoint) = pointAdd(p, p)

    /**
     * Right-to-left double-and-add: for 5 (binary 101) r gains P, skips 2P, then gains 4P, giving
     * 5P; zero returns IDENTITY.
     */
    private fun scalarMult(p: ExtPoint, scalar: BigInteger): ExtPoint {
        var r = IDENTITY
        var q = p
        var e = scalar
        while (e.signum() > 0) {
            if (e.testBit(0)) r = pointAdd(r, q)
            q = pointDouble(q)
            e = e.shiftRight(1)
        }
        return r
    }

    /**
     * Cross-multiplies, X1*Z2 == X2*Z1 and Y1*Z2 == Y2*Z1, so no inversion is needed.
     */
    private fun pointsEqual(p: ExtPoint, r: ExtPoint): Boolean {
        if (p.x.multiply(r.z).subtract(r.x.multiply(p.z)).mod(Q).signum() != 0) return false
        if (p.y.multiply(r.z).subtract(r.y.multiply(p.z)).mod(Q).signum() != 0) return false
        return true
    }

    // ---- encode/decode (little-endian, RFC 8032 5.1.2) ----

    private fun encodeInt(value: BigInteger): ByteArray {
        // Little-endian, e.g. 0x0102 gives out[0] = 0x02 and out[1] = 0x01; bits above 256 are
        // dropped.
        val out = ByteArray(32)
        var v = value
        for (i in 0 until 32) {
            out[i] = v.and(BigInteger.valueOf(0xff)).toInt().toByte()
            v = v.shiftRight(8)
        }
        return out
    }

    private fun decodeInt(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset): BigInteger {
        var r = BigInteger.ZERO
        // Reads from the last byte down, so the byte at offset ends up least significant, matching
        // encodeInt.
        for (i in length - 1 downTo 0) {
            r = r.shiftLeft(8).or(BigInteger.valueOf((bytes[offset + i].toInt() and 0xff).toLong()))
        }
        return r
    }

    private fun encodePoint(p: ExtPoint): ByteArray {
        // Normalizes with one inversion, then stores x's parity in the top bit, which is free
        // because y < Q.
        val zInv = modInv(p.z)
        val x = p.x.multiply(zInv).mod(Q)
        val y = p.y.multiply(zInv).mod(Q)
        val out = encodeInt(y)
        if (x.testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()
        return out
    }

    /** Strict decode: rejects bad sign/zero-x, non-canonical y and off-curve points. */
    private fun decodePoint(bytes: ByteArray): ExtPoint? {
        if (bytes.size != 32) return null
        val data = bytes.copyOf()
        val sign = (data[31].toInt() and 0x80) != 0
        data[31] = (data[31].toInt() and 0x7f).toByte()
        val y = decodeInt(data)
        if (y >= Q) return null // non-canonical y
        val p = try {
            val x = xRecoverRaw(y)
            // x = 0 has no odd counterpart, so a set sign bit is invalid.
            if (x.signum() == 0 && sign) return null
            val xFixed = if (x.testBit(0) != sign) Q.subtract(x) else x
            ExtPoint(xFixed, y, BigInteger.ONE, xFixed.multiply(y).mod(Q))
        } catch (e: Exception) {
            return null
        }
        val x = p.x
        val xx = x.multiply(x).mod(Q)
        val yy = p.y.multiply(p.y).mod(Q)
        val lhs = yy.subtract(xx).mod(Q)
        val rhs = BigInteger.ONE.add(D.multiply(xx).multiply(yy)).mod(Q)
        if (lhs != rhs) return null
        return p
    }

    /** x recovery that rejects off-curve y (no sign fixup). */
    private fun xRecoverRaw(y: BigInteger): BigInteger {
        val num = y.multiply(y).subtract(BigInteger.ONE)
        val den = D.multiply(y).multiply(y).add(BigInteger.ONE)
        val x2 = num.multiply(modInv(den))
        val r = x2.mod(Q)
        var x = r.modPow(Q.add(BigInteger.valueOf(3)).divide(BigInteger.valueOf(8)), Q)
        if (x.multiply(x).subtract(r).mod(Q).signum() != 0) x = x.multiply(I).mod(Q)
        // Both candidates failed, so r is not a square mod Q and y lies on no curve point.
        if (x.multiply(x).subtract(r).mod(Q).signum() != 0) throw IllegalArgumentException("not on curve")
        return x
    }

    // ---- key helpers ----

    private fun sha512(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(data)

    /**
     * Returns the clamped secret scalar and the upper 32 hash bytes, which sign uses as the nonce
     * prefix.
     */
    private fun expandSeed(seed: ByteArray): Pair<BigInteger, ByteArray> {
        require(seed.size == 32) { "Ed25519 seed must be 32 bytes" }
        val h = sha512(seed)
        val lower = h.copyOfRange(0, 32)
        // Clears the low three bits, e.g. 0x07 becomes 0x00, making the scalar a multiple of 8.
        lower[0] = (lower[0].toInt() and 0xf8).toByte()
        // Clears bit 255 and sets bit 254, e.g. 0xff becomes 0x7f.
        lower[31] = ((lower[31].toInt() and 0x3f) or 0x40).toByte()
        return decodeInt(lower) to h.copyOfRange(32, 64)
    }

    /**
     * Encodes a*B for the clamped scalar a, so the same seed always yields the same 32 bytes.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun publicKey(seed: ByteArray): ByteArray {
        val (a, _) = expandSeed(seed)
        return encodePoint(scalarMult(B, a))
    }

    // ---- sign / verify ----

    @Throws(NoSuchAlgorithmException::class)
    fun sign(seed: ByteArray, publicKey: ByteArray, message: ByteArray): ByteArray {
        // publicKey enters the hash k, so it must equal publicKey(seed) for verify to accept the
        // result.
        require(publicKey.size == 32) { "Ed25519 public key must be 32 bytes" }
        val (a, prefix) = expandSeed(seed)
        // The nonce r = H(prefix || message) mod L is deterministic, so the same message always
        // gets the same signature.
        val r = decodeInt(sha512(prefix + message)).mod(L)
        val rEnc = encodePoint(scalarMult(B, r))
        val k = decodeInt(sha512(rEnc + publicKey + message)).mod(L)
        // S = r + k*a mod L, and the output is R followed by S, 64 bytes in all.
        val s = r.add(k.multiply(a)).mod(L)
        return rEnc + encodeInt(s)
    }

    @Throws(NoSuchAlgorithmException::class)
    fun sign(seed: ByteArray, message: ByteArray): ByteArray = sign(seed, publicKey(seed), message)

    @Throws(NoSuchAlgorithmException::class)
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != 32 || signature.size != 64) return false
        val aPoint = decodePoint(publicKey) ?: return false
        val rEnc = signature.copyOfRange(0, 32)
        val rPoint = decodePoint(rEnc) ?: return false
        val sBytes = signature.copyOfRange(32, 64)
        val s = decodeInt(sBytes)
        // Rejects S values that are not fully reduced mod L.
        if (s >= L) return false
        val k = decodeInt(sha512(rEnc + publicKey + message)).mod(L)
        val sB = scalarMult(B, s)
        val kA = scalarMult(aPoint, k)
        // Holds for signatures made by sign, since S*B = r*B + k*a*B = R + k*A.
        return pointsEqual(sB, pointAdd(rPoint, kA))
    }

    // ---- PKCS8 / SPKI framing (RFC 8410) ----

    private val PKCS8_PREFIX = byteArrayOf(
        0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06,
        0x03, 0x2b, 0x65, 0x70, 0x04, 0x22, 0x04, 0x20,
    )
    private val SPKI_PREFIX = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00,
    )

    fun pkcs8Encode(seed: ByteArray): ByteArray {
        require(seed.size == 32) { "Ed25519 seed must be 32 bytes" }
        // The result is 16 + 32 = 48 bytes.
        return PKCS8_PREFIX + seed
    }

    fun pkcs8DecodeSeed(der: ByteArray): ByteArray {
        // Only an exact 48-byte input with a byte-for-byte prefix match passes; anything else
        // throws IllegalArgumentException.
        require(der.size == PKCS8_PREFIX.size + 32 && PKCS8_PREFIX.indices.all { der[it] == PKCS8_PREFIX[it] }) {
            "not an Ed25519 PKCS8 key"
        }
        return der.copyOfRange(PKCS8_PREFIX.size, der.size)
    }

    fun spkiEncode(publicKey: ByteArray): ByteArray {
        require(publicKey.size == 32) { "Ed25519 public key must be 32 bytes" }
        // The result is 12 + 32 = 44 bytes.
        return SPKI_PREFIX + publicKey
    }
}
