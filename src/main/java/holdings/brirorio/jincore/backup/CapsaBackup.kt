/*
 * Turns raw entropy into a fixed-size, password-protected backup and back again. create draws ten
 * random EFF words and derives a 32-byte key with Argon2id from a length-prefixed encoding of the
 * words plus a user phrase. It seals the length-tagged, zero-padded entropy with
 * XChaCha20-Poly1305, using the binary header as associated data, and wraps the result as prefixed
 * text with a short SHA-256 checksum; it also encrypts the words with a caller-supplied Cipher.
 * restore reverses this path, validating header and memory budget before running Argon2, while the
 * words can also be split into and rebuilt from SLIP-39 2-of-3 shares by bit-packing their
 * indices. Temporary secrets are zeroed in finally blocks, and memoryBudget and argon2Impl are
 * replaceable hooks read on every call.
 */
package holdings.brirorio.jincore.backup

import android.app.ActivityManager
import java.nio.CharBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Arrays
import javax.crypto.Cipher
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Capsa password-mode backup v1
 *
 * 10 EFF diceware words + a secondary pass-phrase -> Argon2id ->
 * XChaCha20-Poly1305.
 */
typealias Argon2Fn = (pw: ByteArray, salt: ByteArray, mKib: Int, t: Int) -> ByteArray

object CapsaBackup {
  /**
   * Parsed header fields: Argon2 memory in KiB, iteration count, the 16-byte salt, the word-list
   * kind and the 24-byte nonce, with salt and nonce copied out of the blob by parseHeader.
   */
  class Header(val m: Int, val t: Int, val salt: ByteArray, val kind: Int, val nonce: ByteArray)
  /**
   * Result of create: the text backup, the plain generated words (the caller owns and must wipe
   * them), and the words encrypted by the caller's Cipher, laid out as one IV-length byte, the IV,
   * then the ciphertext.
   */
  class Created(val blob: String, val words: CharArray, val deviceWrapped: ByteArray)

  private val MAGIC = byteArrayOf(0x43, 0x50, 0x53, 0x42) // "CPSB"
  const val VERSION = 1
  private const val AEAD_XCHACHA = 1
  private const val KDF_ARGON2ID = 1

  const val KIND_EFF = 1
  const val KIND_BIP39 = 2

  const val MIN_M = 262_144
  const val MAX_M = 524_288
  const val MIN_T = 3
  const val MAX_T = 6
  const val P = 1

  const val SAFE_SHARE_PCT = 60

  /**
   * Field widths are magic, version, KDF id, m, t, parallelism, salt, AEAD id, kind, nonce and a
   * two-byte ciphertext length, 59 bytes in all; with the 80-byte ciphertext every blob is 139
   * bytes.
   */
  const val HDR_LEN = 4 + 1 + 1 + 4 + 4 + 1 + 16 + 1 + 1 + 24 + 2
  /**
   * Plaintext is one length byte, the entropy, then zero padding, so every entropy size seals to
   * the same length.
   */
  private const val PT_LEN = 64
  private const val CT_LEN = PT_LEN + 16
  const val BLOB_LEN = HDR_LEN + CT_LEN
  private const val PREFIX = "capsa1:"
  private val ENT_LENS = setOf(16, 20, 24, 28, 32)

  /**
   * Domain-separation tag placed at the front of every Argon2 password input.
   */
  private val DST = "capsa-backup/v1/argon2id-password".toByteArray(Charsets.US_ASCII)

  private val rng = SecureRandom()

  /** Returns the usable device memory baseline in bytes */
  @Volatile
  var memoryBudget: () -> Long = { runtimeAvailable() }

  /**
   * Heap headroom: the JVM's maximum heap minus the part currently in use (total minus free); this
   * is the default budget.
   */
  fun runtimeAvailable(): Long {
    val rt = Runtime.getRuntime()
    return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())
  }

  /** The app's memory class (or large memory class) in bytes, capped by the Java-heap
   *  headroom reported by runtimeAvailable(). */
  fun androidMemoryBudget(am: ActivityManager, largeHeap: Boolean = false): Long =
    minOf((if (largeHeap) am.largeMemoryClass else am.memoryClass).toLong() shl 20, runtimeAvailable())

  /** Hard gate: m <= 60% of available */
  internal fun checkMemory(mKib: Int) {
    // Both sides are scaled to avoid fractions: with MIN_M = 262,144 KiB (268,435,456 bytes) the
    // budget must be at least about 447.4 million bytes, otherwise TooHeavy is thrown before any
    // key derivation.
    if (mKib * 1024L * 100 > memoryBudget() * SAFE_SHARE_PCT) throw BackupError.TooHeavy()
  }

  fun create(
    entropy: ByteArray,
    userPhrase: CharArray,
    cipher: Cipher,
  ): Created {
    // Words come from the EFF list and encryptRaw always uses MIN_M and MIN_T, so create writes
    // only KIND_EFF blobs at the minimum parameters.
    val words = generateWords()
    // Fresh random salt and nonce per backup, so the same entropy and words never produce the same
    // blob.
    val salt = ByteArray(16).also { rng.nextBytes(it) }
    val nonce = ByteArray(24).also { rng.nextBytes(it) }
    try {
      val blob = encryptRaw(entropy, words, userPhrase, KIND_EFF, salt, nonce)

      var wordBytes: ByteArray? = null
      try {
        wordBytes = words.asciiBytes()
        // The Cipher must already be initialised for encryption; its IV is read after doFinal and
        // stored in front of the ciphertext so unwrapWords can find it.
        val ct = cipher.doFinal(wordBytes)
        val dw = byteArrayOf(cipher.iv.size.toByte()) + cipher.iv + ct
        return Created(encodeText(blob), words, dw)
      } finally {
        wordBytes?.fill(0)
      }
    } catch (e: Throwable) {
      // On any failure the generated words are wiped before rethrowing; on success they reach the
      // caller unwiped.
      words.fill('\u0000')
      throw e
    }
  }

  /**
   * Returns the IV stored after the length byte, so the caller can set up its decrypt Cipher
   * before calling unwrapWords.
   */
  fun deviceWrapIv(deviceWrapped: ByteArray): ByteArray = deviceWrapped.copyOfRange(1, 1 + deviceWrapped[0])

  fun unwrapWords(
    deviceWrapped: ByteArray,
    cipher: Cipher,
  ): CharArray {
    val ivLen = deviceWrapped[0].toInt()
    // Skips the length byte and IV and decrypts only the tail; the cipher must already hold the IV
    // from deviceWrapIv.
    val plain = cipher.doFinal(deviceWrapped, 1 + ivLen, deviceWrapped.size - 1 - ivLen)
    return try {
      // Each decrypted byte becomes one char through its unsigned value, mirroring asciiBytes on
      // the wrap side.
      CharArray(plain.size) { (plain[it].toInt() and 0xff).toChar() }
    } finally {
      plain.fill(0)
    }
  }

  fun restore(
    blob: String,
    words: CharArray,
    userPhrase: CharArray,
  ): ByteArray = decryptRaw(decodeText(blob), words, userPhrase)

  // --- SLIP-39 2-of-3 that splits the word-derived entropy, not the seed ---

  fun exportShares(words: CharArray): List<CharArray> {
    // The secret handed to SLIP-39 is 16 bytes for BIP39 words or 18 bytes for ten EFF words, and
    // it is wiped once split.
    val sec = splitSecretBytes(words)
    try {
      return Slip39.split2of3(sec, rng)
    } finally {
      sec.fill(0)
    }
  }

  fun combineShares(shares: List<CharArray>): CharArray {
    // The length of the combined secret, 16 or 18 bytes, decides which word list the words are
    // rebuilt from.
    val sec = Slip39.combine(shares)
    try {
      return wordsFromSplitSecret(sec)
    } finally {
      sec.fill(0)
    }
  }

  // --- password mode

  internal fun encryptRaw(
    entropy: ByteArray,
    words: CharArray,
    phrase: CharArray,
    kind: Int,
    salt: ByteArray,
    nonce: ByteArray,
  ): ByteArray {
    // Validation happens before any buffer is allocated, so a bad length throws with nothing to
    // wipe.
    require(entropy.size in ENT_LENS) { "bad entropy length" }
    require(salt.size == 16 && nonce.size == 24)
    // Only the word indices feed the password, which is why create passes both the entropy and the
    // words.
    val idx = checkWords(words, kind)
    val hdr = header(MIN_M, MIN_T, salt, kind, nonce)
    val plain = ByteArray(PT_LEN)
    var pw: ByteArray? = null
    var key: ByteArray? = null
    try {
      // Example: 32-byte entropy gives plain[0] = 32, with bytes 1..32 holding it and bytes 33..63
      // left zero.
      plain[0] = entropy.size.toByte()
      entropy.copyInto(plain, 1)
      checkMemory(MIN_M)
      pw = password(idx, kind, phrase)
      key = argon2(pw, salt, MIN_M, MIN_T)
      // The header is both the AEAD associated data and the blob prefix, so changing any header
      // byte makes the tag check fail.
      return hdr + xchacha(true, key, nonce, hdr, plain)
    } finally {
      plain.fill(0)
      pw?.fill(0)
      key?.fill(0)
      idx.fill(0)
    }
  }

  internal fun decryptRaw(
    blob: ByteArray,
    words: CharArray,
    phrase: CharArray,
  ): ByteArray {
    // Structural and parameter checks run before any secret is touched, so malformed blobs fail
    // without hashing.
    val h = parseHeader(blob)
    checkMemory(h.m) // before Argon2, so a low-memory device fails up front
    var idx: IntArray? = null
    var pw: ByteArray? = null
    var key: ByteArray? = null
    try {
      idx = checkWords(words, h.kind)
      pw = password(idx, h.kind, phrase)
      key = argon2(pw, h.salt, h.m, h.t)
      val plain =
        try {
          // The first HDR_LEN bytes are the associated data and the remaining 80 the ciphertext; a
          // changed header, wrong words and wrong phrase all surface as WrongSecret.
          xchacha(false, key, h.nonce, blob.copyOfRange(0, HDR_LEN), blob.copyOfRange(HDR_LEN, blob.size))
        } catch (e: InvalidCipherTextException) {
          throw BackupError.WrongSecret()
        }
      try {
        val len = plain[0].toInt() and 0xff
        // Example: len = 16 means bytes 17..63, 47 of them, must all be zero; any length outside
        // ENT_LENS is treated as tampering.
        if (len !in ENT_LENS) throw BackupError.Tampered("bad padding")
        var acc = 0
        for (i in 1 + len until PT_LEN) acc = acc or plain[i].toInt() // constant-time check over padding
        if (acc != 0) throw BackupError.Tampered("bad padding")
        return plain.copyOfRange(1, 1 + len)
      } finally {
        plain.fill(0)
      }
    } finally {
      pw?.fill(0)
      key?.fill(0)
      idx?.fill(0)
    }
  }

  // --- header + opaque text encoding ------------------------------------

  internal fun parseHeader(b: ByteArray): Header {
    // Checks run in a fixed order (size, magic, version, algorithm ids, kind, KDF range, length
    // field and exact size), so the first failing one chooses the error type.
    if (b.size < HDR_LEN) throw BackupError.Tampered("truncated")
    for (i in MAGIC.indices) if (b[i] != MAGIC[i]) throw BackupError.Tampered("bad magic")
    if (u8(b, 4) != VERSION) throw BackupError.BadVersion()
    if (u8(b, 5) != KDF_ARGON2ID || u8(b, 31) != AEAD_XCHACHA) {
      throw BackupError.Tampered("unknown algorithm id")
    }
    val kind = u8(b, 32)
    if (kind != KIND_EFF && kind != KIND_BIP39) throw BackupError.Tampered("unknown secret kind")
    // u32 clamps values at or above 2^31 to Int.MAX_VALUE, so an oversized m or t fails the range
    // check instead of wrapping negative.
    val m = u32(b, 6)
    val t = u32(b, 10)
    val p = u8(b, 14)
    if (m < MIN_M ||
      m > MAX_M ||
      t < MIN_T ||
      t > MAX_T ||
      p != P
    ) {
      throw BackupError.WeakParams("KDF params outside allowed range")
    }
    // The stored length must be 80 and the blob exactly 139 bytes, so extra trailing bytes are
    // rejected even after the earlier checks pass.
    if (u8(b, 57) shl 8 or u8(b, 58) != CT_LEN || b.size != BLOB_LEN) throw BackupError.Tampered("bad length")
    return Header(m, t, b.copyOfRange(15, 31), kind, b.copyOfRange(33, 57))
  }

  private fun header(
    m: Int,
    t: Int,
    salt: ByteArray,
    kind: Int,
    nonce: ByteArray,
  ): ByteArray {
    val h = ByteArray(HDR_LEN)
    MAGIC.copyInto(h)
    h[4] = VERSION.toByte()
    h[5] = KDF_ARGON2ID.toByte()
    h.put32be(6, m)
    h.put32be(10, t)
    h[14] = P.toByte()
    salt.copyInto(h, 15)
    h[31] = AEAD_XCHACHA.toByte()
    h[32] = kind.toByte()
    nonce.copyInto(h, 33)
    h[57] = 0
    // The ciphertext length is big-endian; 80 fits in the low byte, so the high byte is zero.
    h[58] = CT_LEN.toByte()
    return h
  }

  // --- word helpers ------------------------------------------------------

  private fun generateWords(): CharArray {
    val list = Wordlists.eff
    // draw all ten indices before building any String
    val idx = IntArray(10) { rng.nextInt(list.size) }
    // nextInt(list.size) makes every list position equally likely; the index array is wiped once
    // the words are joined.
    return try {
      joinWords(idx, list)
    } finally {
      idx.fill(0)
    }
  }

  /** Tokenize on whitespace, match each word case-insensitively against the kind's wordlist and
   *  apply the kind's rules; returns the word indices. Non-ASCII input is NFKD-normalized first. */
  internal fun checkWords(
    words: CharArray,
    kind: Int,
  ): IntArray {
    val list =
      when (kind) {
        KIND_EFF -> Wordlists.eff
        KIND_BIP39 -> Wordlists.bip39
        else -> throw BackupError.Tampered("unknown secret kind")
      }
    // Pure-ASCII input is used in place; only input with a char at or above 0x80 gets an NFKD
    // copy, which is wiped afterwards while the caller's array stays untouched.
    val needsNorm = words.any { it.code >= 0x80 }
    val norm = if (needsNorm) Normalizer.normalize(CharBuffer.wrap(words), Normalizer.Form.NFKD).toCharArray() else words
    try {
      return checkNormalized(norm, list, kind)
    } finally {
      if (needsNorm) norm.fill('\u0000')
    }
  }

  private fun checkNormalized(
    words: CharArray,
    list: List<String>,
    kind: Int,
  ): IntArray {
    val t = tokens(words)
    // EFF accepts ten or more words, and all of them count toward the password; BIP39 needs
    // exactly twelve.
    if (kind == KIND_EFF && t.size < 10) throw BackupError.WeakParams("need at least 10 EFF words")
    if (kind == KIND_BIP39 && t.size != 12) throw BackupError.WeakParams("need exactly 12 BIP39 words")
    val idx = IntArray(t.size)
    for (i in t.indices) {
      // Token ranges index into the same array that was tokenized, so no String of the secret is
      // built.
      idx[i] = indexOf(list, words, t[i])
      if (idx[i] < 0) {
        idx.fill(0)
        throw BackupError.WrongSecret("Word ${i + 1} is not on the list.")
      }
    }
    if (kind == KIND_BIP39) {
      // Twelve 11-bit indices give 132 bits: the first 128 are entropy, and the last 4, the low
      // nibble of word 12, must equal the top nibble of SHA-256 over that entropy.
      val ent = bip39Entropy(idx)
      try {
        // mask to u8 before shifting so a negative byte does not sign-extend
        if (sha256(ent)[0].toInt() and 0xff ushr 4 != idx[11] and 0xf) {
          idx.fill(0)
          throw BackupError.WrongSecret("BIP39 checksum mismatch.")
        }
      } finally {
        ent.fill(0)
      }
    }
    return idx
  }

  private fun password(
    idx: IntArray,
    kind: Int,
    pass: CharArray,
  ): ByteArray {
    val list = if (kind == KIND_EFF) Wordlists.eff else Wordlists.bip39
    // Words are rebuilt from indices, so case changes, extra whitespace and NFKD variants of the
    // same words give identical password bytes.
    val words = joinWords(idx, list)
    var wordBytes: ByteArray? = null
    var phraseBytes: ByteArray? = null
    return try {
      wordBytes = words.asciiBytes()
      phraseBytes = pass.nfkdUtf8()
      // Layout is DST, a 4-byte big-endian word length, the words, a 4-byte phrase length, then
      // the phrase; the length prefixes keep the word/phrase boundary unambiguous.
      val out = ByteArray(DST.size + 4 + wordBytes.size + 4 + phraseBytes.size)
      DST.copyInto(out)
      var o = DST.size
      out.put32be(o, wordBytes.size)
      o += 4
      wordBytes.copyInto(out, o)
      o += wordBytes.size
      out.put32be(o, phraseBytes.size)
      // o is not advanced past the second length field; the phrase goes directly at o + 4 and ends
      // exactly at out.size.
      phraseBytes.copyInto(out, o + 4)
      out
    } finally {
      words.fill('\u0000')
      wordBytes?.fill(0)
      phraseBytes?.fill(0)
    }
  }

  internal fun passwordForTest(
    words: CharArray,
    phrase: CharArray,
    kind: Int,
  ): ByteArray {
    // Runs the same word check and encoding as the real paths, so password bytes can be compared
    // without running Argon2.
    val idx = checkWords(words, kind)
    try {
      return password(idx, kind, phrase)
    } finally {
      idx.fill(0)
    }
  }

  /** NFKD only when needed, then strict UTF-8 (a lone surrogate throws) */
  private fun CharArray.nfkdUtf8(): ByteArray {
    val norm = if (all { it.code < 0x80 }) this else Normalizer.normalize(CharBuffer.wrap(this), Normalizer.Form.NFKD).toCharArray()
    try {
      // The encoded buffer is copied into an exact-size array because its backing array can be
      // larger than its content.
      val bytes = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(norm))
      val out = ByteArray(bytes.remaining())
      bytes.get(out)
      // wipe the encoder's backing array
      if (bytes.hasArray()) bytes.array().fill(0)
      return out
    } finally {
      if (norm !== this) norm.fill('\u0000')
    }
  }

  // --- SLIP-39 split-mode entropy packing

  private fun splitSecretBytes(words: CharArray): ByteArray {
    // Twelve tokens select BIP39 and any other count selects EFF, which must then be exactly ten
    // words or require throws IllegalArgumentException.
    val idx = checkWords(words, if (tokens(words).size == 12) KIND_BIP39 else KIND_EFF)
    try {
      // BIP39 keeps only the 16 entropy bytes; the checksum nibble is recomputed in
      // wordsFromSplitSecret.
      if (idx.size == 12) return bip39Entropy(idx)
      require(idx.size == 10) { "SLIP-39 split supports exactly 10 EFF or 12 BIP39 words" }
      val s = ByteArray(18) // 14 leading pad bits, then the 130 index bits MSB-first
      for (b in 0 until 130) {
        // Each EFF index takes 13 bits, MSB first. Example: stream bit 0, the top bit of the first
        // index, lands at position 14 (byte 1, mask 0x02), and bit 129 lands at position 143 (byte
        // 17, mask 0x01).
        if (idx[b / 13] ushr (12 - b % 13) and 1 == 1) s[(14 + b) / 8] = (s[(14 + b) / 8].toInt() or (0x80 ushr ((14 + b) % 8))).toByte()
      }
      return s
    } finally {
      idx.fill(0)
    }
  }

  private fun wordsFromSplitSecret(sec: ByteArray): CharArray =
    when (sec.size) {
      16 -> { // BIP39: append the sha256 checksum nibble, 12 x 11 bits
        // Top four bits of SHA-256 over the entropy, which become bits 128..131 of the stream.
        val csNib = (sha256(sec)[0].toInt() and 0xff) ushr 4
        val idx = IntArray(12)
        try {
          for (b in 0 until 132) {
            // Bit 128 takes csNib ushr 3 and bit 131 takes csNib ushr 0, so the nibble is appended
            // MSB first.
            val bit = (if (b < 128) sec[b / 8].toInt() ushr (7 - b % 8) else csNib ushr (131 - b)) and 1
            idx[b / 11] = idx[b / 11] shl 1 or bit
          }
          joinWords(idx, Wordlists.bip39)
        } finally {
          idx.fill(0)
        }
      }
      18 -> { // EFF: strict padding — all of byte0 and the high 6 bits of byte1 MUST be 0.
        if (sec[0].toInt() != 0 || sec[1].toInt() and 0xfc != 0) throw BackupError.Tampered("bad packing")
        val idx = IntArray(10)
        try {
          for (b in 0 until 130) {
            // Reads back the 130 bits after the 14 padding bits, reversing splitSecretBytes.
            val bit = sec[(14 + b) / 8].toInt() ushr (7 - (14 + b) % 8) and 1
            idx[b / 13] = idx[b / 13] shl 1 or bit
          }
          // 13 bits allow values up to 8191, so any index not below 7776 cannot come from a valid
          // packing and is rejected.
          if (idx.any { it >= 7776 }) throw BackupError.Tampered("bad packing")
          joinWords(idx, Wordlists.eff)
        } finally {
          idx.fill(0)
        }
      }
      else -> throw BackupError.Tampered("bad split secret length")
    }

  private fun bip39Entropy(idx: IntArray): ByteArray {
    val e = ByteArray(16)
    // Takes the first 128 of the 132 index bits; for b = 11 that is the top bit (bit 10) of
    // idx[1], written to byte 1 with mask 0x10.
    for (b in 0 until 128) if (idx[b / 11] ushr (10 - b % 11) and 1 == 1) e[b / 8] = (e[b / 8].toInt() or (0x80 ushr (b % 8))).toByte()
    return e
  }

  // --- internals -----------

  private fun tokens(c: CharArray): List<IntRange> {
    // Splits on Char.isWhitespace into index ranges of the same array; empty or all-whitespace
    // input gives an empty list.
    val out = mutableListOf<IntRange>()
    var i = 0
    while (i < c.size) {
      while (i < c.size && c[i].isWhitespace()) i++
      val s = i
      while (i < c.size && !c[i].isWhitespace()) i++
      if (i > s) out.add(s until i)
    }
    return out
  }

  private fun indexOf(
    list: List<String>,
    c: CharArray,
    r: IntRange,
  ): Int {
    // Linear scan returning the first entry whose length matches and whose chars equal the token's
    // chars lowercased, or -1 if none does.
    val n = r.last - r.first + 1
    for (i in list.indices) {
      val w = list[i]
      if (w.length == n &&
        (0 until n).all {
          w[it] == c[r.first + it].lowercaseChar()
        }
      ) {
        return i
      }
    }
    return -1
  }

  /** Join ASCII words into a fresh CharArray (space-separated) */
  private fun joinWords(
    idx: IntArray,
    list: List<String>,
  ): CharArray {
    // Length is the sum of the word lengths plus one space per gap; words of 5 and 6 letters give
    // 1 + 11 = 12 chars.
    var n = idx.size - 1
    for (i in idx) n += list[i].length
    val out = CharArray(n)
    var p = 0
    for (k in idx.indices) {
      if (k > 0) out[p++] = ' '
      for (ch in list[idx[k]]) out[p++] = ch
    }
    return out
  }

  /**
   * Keeps the low 8 bits of each char, which is exact for ASCII words.
   */
  private fun CharArray.asciiBytes(): ByteArray = ByteArray(size) { this[it].code.toByte() }

  /** Argon2 implementation slot; tests may replace it. */
  @Volatile
  internal var argon2Impl: Argon2Fn = { pw, salt, m, t ->
    bcArgon2(pw, salt, m, t)
  }

  private fun argon2(
    pw: ByteArray,
    salt: ByteArray,
    m: Int,
    t: Int,
  ): ByteArray =
    try {
      argon2Impl(pw, salt, m, t) // Argon2id v1.3, P=1, 32-byte key
    } catch (e: OutOfMemoryError) {
      // Running out of memory inside Argon2 is reported the same way as failing the budget check.
      throw BackupError.TooHeavy()
    }

  private fun bcArgon2(
    pw: ByteArray,
    salt: ByteArray,
    m: Int,
    t: Int,
  ): ByteArray {
    // Argon2id version 1.3 with the caller's iterations and KiB memory and parallelism P; the
    // 32-byte output array sets the key length.
    val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withVersion(Argon2Parameters.ARGON2_VERSION_13).withIterations(t).withMemoryAsKB(m).withParallelism(P).withSalt(salt).build()
    return ByteArray(32).also { Argon2BytesGenerator().also { g -> g.init(params) }.generateBytes(pw, it) }
  }

  /** XChaCha20-Poly1305 via BouncyCastle: HChaCha20(key, nonce[0:16]) subkey,
   *  then ChaCha20Poly1305 with the remaining 8 nonce bytes prefixed by 4 zero bytes. */
  private fun xchacha(
    enc: Boolean,
    key: ByteArray,
    nonce: ByteArray,
    aad: ByteArray,
    input: ByteArray,
  ): ByteArray {
    // The subkey comes from the key and the first 16 nonce bytes; the last 8 nonce bytes go into a
    // 12-byte nonce after four zero bytes.
    val sub = hchacha20(key, nonce)
    val n12 = ByteArray(12).also { nonce.copyInto(it, 4, 16, 24) }
    val k = KeyParameter(sub)
    try {
      val aead = ChaCha20Poly1305()
      // 128-bit tag with the header as AAD: encrypting 64 bytes gives 80, and decrypting 80 gives
      // 64 once the tag checks out.
      aead.init(enc, AEADParameters(k, 128, n12, aad))
      var out = ByteArray(aead.getOutputSize(input.size))
      val n = aead.processBytes(input, 0, input.size, out, 0)
      // plaintext partially written on tag failure must not survive
      val total =
        try {
          n + aead.doFinal(out, n)
        } catch (e: InvalidCipherTextException) {
          out.fill(0)
          throw e
        }
      // trim to the exact AEAD output so out.size is authoritative for callers
      if (total != out.size) out = out.copyOf(total).also { out.fill(0) }
      return out
    } finally {
      sub.fill(0)
      k.key.fill(0)
    }
  }

  // HChaCha20(key, nonce[0:16])
  internal fun hchacha20(
    key: ByteArray,
    nonce: ByteArray,
  ): ByteArray {
    val x = IntArray(16)
    // Four fixed constants, then eight little-endian key words and four little-endian nonce words.
    x[0] = 0x61707865
    x[1] = 0x3320646e
    x[2] = 0x79622d32
    x[3] = 0x6b206574
    for (i in 0..7) x[4 + i] = key.le32(i * 4)
    for (i in 0..3) x[12 + i] = nonce.le32(i * 4)
    fun qr(
      a: Int,
      b: Int,
      c: Int,
      d: Int,
    ) {
      x[a] += x[b]
      x[d] = (x[d] xor x[a]).rotl(16)
      x[c] += x[d]
      x[b] = (x[b] xor x[c]).rotl(12)
      x[a] += x[b]
      x[d] = (x[d] xor x[a]).rotl(8)
      x[c] += x[d]
      x[b] = (x[b] xor x[c]).rotl(7)
    }
    // Ten double rounds, each a column round followed by a diagonal round.
    repeat(10) {
      qr(0, 4, 8, 12)
      qr(1, 5, 9, 13)
      qr(2, 6, 10, 14)
      qr(3, 7, 11, 15)
      qr(0, 5, 10, 15)
      qr(1, 6, 11, 12)
      qr(2, 7, 8, 13)
      qr(3, 4, 9, 14)
    }
    val out = ByteArray(32)
    // Output is state words 0..3 and 12..15, little-endian, without adding the input state back,
    // as HChaCha20 defines.
    for (i in 0..3) {
      out.put32le(i * 4, x[i])
      out.put32le(16 + i * 4, x[12 + i])
    }
    x.fill(0)
    return out
  }

  // --- encoding ----------

  internal fun encodeText(blob: ByteArray): String {
    val pfx = "capsa1".toByteArray(Charsets.US_ASCII)
    // Appends the first 4 bytes of SHA-256 over "capsa1" plus the blob; this catches copying
    // errors, not deliberate edits, since anyone can recompute it.
    return PREFIX + B64.encode(blob + Arrays.copyOf(sha256(pfx + blob), 4))
  }

  internal fun decodeText(s: String): ByteArray {
    val t = s.trim()
    // Surrounding whitespace is trimmed, but the prefix match is case-sensitive.
    if (!t.startsWith(PREFIX)) throw BackupError.BadChecksum("Not a Capsa backup (missing capsa1: prefix).")
    val b = B64.decode(t.substring(PREFIX.length)) ?: throw BackupError.BadChecksum("Backup text has invalid characters.")
    // Only the 4 checksum bytes are required here; the body length is checked later by
    // parseHeader.
    if (b.size < 4) throw BackupError.BadChecksum()
    val body = b.copyOfRange(0, b.size - 4)
    val pfx = "capsa1".toByteArray(Charsets.US_ASCII)
    val sum = Arrays.copyOf(sha256(pfx + body), 4)
    // Constant-time comparison of the recomputed and stored checksums.
    if (!MessageDigest.isEqual(sum, b.copyOfRange(b.size - 4, b.size))) throw BackupError.BadChecksum()
    return body
  }

  // --- byte helpers -----------

  internal fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

  private fun u8(
    b: ByteArray,
    o: Int,
  ) = b[o].toInt() and 0xff

  private fun u32(
    b: ByteArray,
    o: Int,
  ): Int {
    val v = (u8(b, o).toLong() shl 24) or (u8(b, o + 1).toLong() shl 16) or (u8(b, o + 2).toLong() shl 8) or u8(b, o + 3).toLong()
    return if (v > Int.MAX_VALUE) Int.MAX_VALUE else v.toInt()
  }

  private fun ByteArray.put32be(
    o: Int,
    v: Int,
  ) {
    this[o] = (v ushr 24).toByte()
    this[o + 1] = (v ushr 16).toByte()
    this[o + 2] = (v ushr 8).toByte()
    this[o + 3] = v.toByte()
  }

  private fun ByteArray.le32(o: Int) = u8(this, o) or (u8(this, o + 1) shl 8) or (u8(this, o + 2) shl 16) or (u8(this, o + 3) shl 24)

  private fun ByteArray.put32le(
    o: Int,
    v: Int,
  ) {
    this[o] = v.toByte()
    this[o + 1] = (v ushr 8).toByte()
    this[o + 2] = (v ushr 16).toByte()
    this[o + 3] = (v ushr 24).toByte()
  }

  /**
   * Rotate left; n is only ever 7, 8, 12 or 16 here.
   */
  private fun Int.rotl(n: Int) = (this shl n) or (this ushr (32 - n))
}
