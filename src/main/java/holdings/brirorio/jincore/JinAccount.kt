package holdings.brirorio.jincore

import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cross-app Jin Account: lets this phone find out whether it is bound to an account.
 *
 * Reuses [DeviceSignin]'s signed POST and fingerprinting, and [DeviceLink]'s accept text
 * for the browser link hand-off. [stateFrom] maps the Court's reply to a tristate.
 */
object JinAccount {

    /**
     * What an attest can claim. `BOUND` = the Court recognised this phone. `NOT_BOUND` =
     * it answered but did not confirm a binding. `OFFLINE` = no answer, so the truth is
     * unknown.
     */
    enum class State { BOUND, NOT_BOUND, OFFLINE }

    /** Pure mapping of the one-POST outcome to a [State]. */
    fun stateFrom(r: DeviceSignin.CourtReply): State = when (r) {
        is DeviceSignin.CourtReply.Silent -> State.OFFLINE
        // anything other than a 200 with `bound: true` has not proven a binding
        is DeviceSignin.CourtReply.Answered ->
            if (r.code == 200 && r.body.optBoolean("bound")) State.BOUND else State.NOT_BOUND
    }

    /**
     * Ensure a device key, sign the attest text over its fingerprint and a timestamp,
     * and POST it to the Court's `attest` endpoint. `knownPaymails` is sent empty.
     */
    fun attest(): State {
        // A key must exist before its public half is read and used to sign.
        DeviceKey.ensure()
        val devicePub = DeviceKey.publicKeyB64()
        // This same ts is both signed and sent, so the Court can check the signature against the
        // body.
        val ts = System.currentTimeMillis()
        val fp = DeviceSignin.fingerprint(devicePub)
        val sig = DeviceKey.sign(DeviceSignin.attestText(fp, ts))
        val body = JSONObject()
            .put("devicePub", devicePub)
            .put("ts", ts)
            .put("sig", sig)
            .put("knownPaymails", JSONArray())
        // A POST with no answer maps to OFFLINE, never NOT_BOUND, so callers can tell unknown from
        // refused.
        return stateFrom(DeviceSignin.postSigned("attest", body))
    }

    /**
     * An explicit Intent for the browser's `LinkActivity`, carrying this phone's public
     * key, a timestamp and a signature over [DeviceLink]'s accept text.
     */
    fun linkIntent(): Intent {
        DeviceKey.ensure()
        val linkPub = DeviceKey.publicKeyB64()
        val ts = System.currentTimeMillis()
        val fp = DeviceSignin.fingerprint(linkPub)
        // Signs DeviceLink's accept text, not the attest text, so the browser checks it against
        // the link wording.
        val sig = DeviceKey.sign(DeviceLink.acceptText(fp, ts))
        // An explicit class name sends this only to the browser's LinkActivity. Starting it fails
        // if that app is absent.
        return Intent("holdings.brirorio.jin.LINK_DEVICE")
            .setClassName("holdings.brirorio.jinbrowser", "holdings.brirorio.jinbrowser.LinkActivity")
            .putExtra("linkPub", linkPub)
            .putExtra("linkTs", ts)
            .putExtra("linkSig", sig)
    }
}
