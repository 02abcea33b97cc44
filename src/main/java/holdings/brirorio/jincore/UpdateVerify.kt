package holdings.brirorio.jincore

import org.json.JSONObject

/**
 * Pure, I/O-free prechecks for a self-update. Returns a human reason when the update
 * must not install, or null when it may, signer included.
 */
internal object UpdateVerify {
    /** What was read out of a candidate APK. */
    data class Apk(
        val packageName: String?,
        val versionCode: Int,
        val signers: Set<String>,
        val sha256: String
    )

    /**
     * Checks run in order and the first failure returns, so the message names the earliest rule
     * broken.
     */
    fun verify(manifest: JSONObject, myPackage: String, currentCode: Int,
               mySigners: Set<String>, apk: Apk): String? {
        if (manifest.optString("package") != myPackage)
            return "manifest is for another package"
        /**
         * A missing versionCode reads as -1, so it is never newer than a currentCode of -1 or
         * more.
         */
        val code = manifest.optInt("versionCode", -1)
        if (code <= currentCode)
            return "manifest versionCode $code is not newer than $currentCode"
        val want = manifest.optString("sha256").lowercase()
        if (!want.matches(Regex("[0-9a-f]{64}")))
            return "manifest sha256 is missing or malformed"
        if (apk.sha256.lowercase() != want)
            return "APK sha256 ${apk.sha256} does not match manifest"
        if (apk.packageName != myPackage)
            return "APK is another package"
        if (apk.versionCode != code)
            return "APK versionCode ${apk.versionCode} does not match manifest $code"
        if (mySigners.isEmpty())
            return "cannot read this app's own signer"
        /**
         * The sets must match exactly; an APK that adds or drops a signer is refused.
         */
        if (apk.signers.isEmpty() || apk.signers != mySigners)
            return "APK is signed by a different key than this app"
        // The manifest may pin the certificate; if it does, the APK's signer must be it.
        val pin = manifest.optJSONObject("signing")
            ?.optString("certificateSha256", "")?.lowercase().orEmpty()
        /**
         * The pin is lowercased but apk.signers is compared as given, so signer digests must be
         * lowercase hex for a pin to match.
         */
        if (pin.isNotEmpty() && pin !in apk.signers)
            return "APK signer does not match manifest certificate"
        return null
    }
}
