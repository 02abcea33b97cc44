package holdings.brirorio.jincore

import android.content.Context
import android.content.pm.PackageManager
import org.json.JSONObject
import kotlin.math.abs

/**
 * The device-link handshake between sibling apps and Jin: the allowed callers, the signed
 * link strings, the court request body and the reading of the court's reply.
 */
object DeviceLink {

    /** The sibling packages allowed to request a link, with their display names. */
    val ALLOWED_CALLERS: Map<String, String> = mapOf(
        "holdings.brirorio.capsa" to "Capsa",
        "holdings.brirorio.school" to "School",
        "brirorio.holdings.agents" to "Agents",
        "holdings.brirorio.social" to "Social",
    )

    /** Short app id for an allowed caller package, or null. */
    fun appId(pkg: String?): String? = when (pkg) {
        "holdings.brirorio.capsa" -> "capsa"
        "holdings.brirorio.school" -> "school"
        "brirorio.holdings.agents" -> "agents"
        "holdings.brirorio.social" -> "social"
        else -> null
    }

    /**
     * Only ALLOWED_CALLERS decides this, while appId keeps its own list of the same packages, so
     * the two must change together.
     */
    fun callerName(pkg: String?): String? = if (pkg == null) null else ALLOWED_CALLERS[pkg]

    /** The accept string the REQUESTING app signs: its fresh public key and timestamp. */
    fun acceptText(newFp: String, ts: Long) = "jin-link-accept\n$newFp\n$ts"

    /** The approval string the APPROVING app signs: approver + requester + timestamp. */
    fun approveText(approverFp: String, newFp: String, ts: Long) =
        "jin-link-approve\n$approverFp\n$newFp\n$ts"

    /** The approval string with the caller's [appId] appended as a trailing line. */
    fun approveText(approverFp: String, newFp: String, ts: Long, appId: String) =
        "${approveText(approverFp, newFp, ts)}\n$appId"

    /** A link timestamp is fresh when within [ACCEPT_TTL_MS] of now (symmetric, 2-minute window). */
    const val ACCEPT_TTL_MS = 120_000L
    /**
     * The window is symmetric. With now = 1_000_000, any ts from 880_000 to 1_120_000 is fresh,
     * and 879_999 is not.
     */
    fun isFresh(ts: Long, now: Long = System.currentTimeMillis()) = abs(now - ts) <= ACCEPT_TTL_MS

    /** The link request body: the approver's signature, the requester's signature, and the optional app id. */
    fun body(
        approverPub: String,
        ts: Long,
        sig: String,
        linkPub: String,
        linkTs: Long,
        linkSig: String,
        appId: String? = null,
    ): JSONObject = org.json.JSONObject()
        .put("devicePub", approverPub).put("ts", ts).put("sig", sig) // the APPROVER (existing key)
        .put("linkPub", linkPub).put("linkTs", linkTs).put("linkSig", linkSig) // the REQUESTER (fresh key)
        // Optional app id of the caller.
        .apply { if (appId != null) put("app", appId) }

    /** Finite states for the Court reply — no bare booleans on the surface. */
    enum class Outcome { LINKED, BROWSER_NOT_SIGNED_IN, REFUSED, OFFLINE }
    fun outcome(r: DeviceSignin.CourtReply): Outcome = when (r) {
        is DeviceSignin.CourtReply.Silent -> Outcome.OFFLINE
        is DeviceSignin.CourtReply.Answered -> when {
            // A 200 reply whose body lacks "linked": true counts as REFUSED, not LINKED.
            r.code == 200 && r.body.optBoolean("linked") -> Outcome.LINKED
            // 404 is the only code read as the browser lacking a sign-in; every other answered
            // code is REFUSED.
            r.code == 404 -> Outcome.BROWSER_NOT_SIGNED_IN
            else -> Outcome.REFUSED
        }
    }

    /** What to say for an outcome. */
    fun spoken(o: Outcome): String = when (o) {
        Outcome.LINKED -> "Linked to your Jin account."
        Outcome.BROWSER_NOT_SIGNED_IN -> "Sign in once in Jin Browser first, then try again."
        Outcome.REFUSED -> "The court did not accept the link."
        Outcome.OFFLINE -> "Could not reach the court. Try again later."
    }

    /** True when [callerPkg] is signed with the same certificate as this app (`checkSignatures`). */
    fun sameSigner(ctx: Context, callerPkg: String): Boolean = try {
        // A non-matching signature, an unknown package and any exception all give false.
        ctx.packageManager.checkSignatures(ctx.packageName, callerPkg) == PackageManager.SIGNATURE_MATCH
    } catch (_: Exception) { false }

    // ---- Intent extras ----
    const val ACTION_LINK = "holdings.brirorio.jin.LINK_DEVICE"
    /**
     * These extra names are the same as the linkPub, linkTs and linkSig keys that body() writes.
     */
    const val EXTRA_PUB = "linkPub"
    const val EXTRA_TS = "linkTs"
    const val EXTRA_SIG = "linkSig"
    const val RESULT_LINKED = "linked"
    const val RESULT_NOTE = "note"

    // ---- The Jin Browser LinkActivity wire ----
    const val BROWSER_LINK_ACTIVITY = "holdings.brirorio.jinbrowser.LinkActivity"
    const val BROWSER_PKG = "holdings.brirorio.jinbrowser"

}
