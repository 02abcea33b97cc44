package holdings.brirorio.jincore

/**
 * The read-only wallet view: which network an address belongs to, a balance read from a public
 * block indexer, balance formatting, and a receive QR rendered on the device.
 */
object Wallet {

    /**
     * Which Bitcoin network an address belongs to, read from its version byte once the base58check
     * checksum verifies. `null` means "this is not such an address"; otherwise `main` or `test`.
     */
    fun network(address: String): String? {
        // Reject before touching base58 math: wrong length, or whitespace around a paste.
        if (address.length !in 26..35 || address != address.trim()) return null
        val raw = PaymailBinding.base58Decode(address) ?: return null
        // version byte + 20-byte key hash + 4-byte checksum, and the checksum must verify.
        if (raw.size != 25 || !PaymailBinding.checksumOk(raw)) return null
        // Masked to 0..255, because the signed byte would read 0xc4 as -60.
        val v = (raw[0].toInt() and 0xff)
        return when (v) {
            0x00, 0x05 -> "main"   // P2PKH / P2SH
            0x6f, 0xc4 -> "test"   // testnet P2PKH / P2SH
            else -> null           // a version byte that is not a Bitcoin network: refuse, do not guess
        }
    }

    /**
     * The balance URL for an address, or null when the address is not a real Bitcoin address (its
     * network cannot be determined).
     */
    fun balanceUrl(address: String): String? {
        // Only an address whose checksum and version byte pass reaches the URL, and its network
        // selects the path segment.
        val net = network(address) ?: return null
        return "https://api.whatsonchain.com/v1/bsv/$net/address/$address/balance"
    }

    /** The current balance in sats (smallest unit), confirmed and unconfirmed. */
    data class Balance(val confirmed: Long, val unconfirmed: Long) { val total get() = confirmed + unconfirmed }

    /**
     * Parse a WhatsOnChain balance body: `{"confirmed":12000000,"unconfirmed":5000}`. Throws on a
     * body that has no confirmed field; a missing unconfirmed field counts as 0.
     */
    fun parseBalance(body: String): Balance {
        val o = org.json.JSONObject(body)
        if (!o.has("confirmed")) throw IllegalArgumentException("no confirmed field")
        // optLong falls back to 0 only when unconfirmed is absent.
        return Balance(o.getLong("confirmed"), o.optLong("unconfirmed", 0L))
    }

    /** Format sats as a BSV amount: `12000000` sats -> `0.12000000 BSV`. Pure. */
    fun bsv(sats: Long): String {
        val neg = sats < 0
        val a = if (sats < 0) -sats else sats
        // 100,000,000 sats per BSV: 12000000 gives whole 0 and remainder 12000000.
        val whole = a / 100_000_000L
        // Padding keeps eight decimals: 5000 sats becomes "00005000", so 0.00005000 BSV.
        val frac = (a % 100_000_000L).toString().padStart(8, '0')
        return (if (neg) "-" else "") + "$whole.$frac BSV"
    }

    /** A QR as a BLACK/WHITE pixel matrix (`true` = dark), `sizePx` square, generated locally. */
    fun qrMatrix(text: String, sizePx: Int = 512): com.google.zxing.common.BitMatrix =
        com.google.zxing.qrcode.QRCodeWriter().encode(
            text, com.google.zxing.BarcodeFormat.QR_CODE, sizePx, sizePx,
            // margin 1 instead of ZXing's default 4.
            mapOf(com.google.zxing.EncodeHintType.MARGIN to 1),
        )

    /** The QR as an embeddable `data:image/png` URI. */
    fun qrDataUri(text: String, sizePx: Int = 512): String {
        val m = qrMatrix(text, sizePx)
        val px = IntArray(sizePx * sizePx)
        for (i in px.indices) {
            // The array is row-major, so i % sizePx is the column x and i / sizePx is the row y.
            px[i] = if (m.get(i % sizePx, i / sizePx)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        val bmp = android.graphics.Bitmap.createBitmap(px, sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888)
        val out = java.io.ByteArrayOutputStream()
        // The PNG quality value has no effect on lossless output.
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
        // NO_WRAP keeps the base64 on one line, as a data URI requires.
        return "data:image/png;base64," + android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
    }

    /** What the phone hands to another wallet to be paid: the paymail itself. */
    fun receivePayload(paymail: String): String = paymail
}
