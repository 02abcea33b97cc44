package brirorio.holdings.agents

import holdings.brirorio.jincore.DeviceSignin

object AgentsLink {
    /** One plain line for the linked state, offline included. */
    fun line(s: LinkState): String = when (s) {
        LinkState.LINKED -> "This phone is linked to your Jin account."
        LinkState.NOT_LINKED -> "This phone is not linked to a Jin account yet."
        LinkState.OFFLINE -> "Could not reach the court. Try again later."
        // UNKNOWN, which is any non-200 reply, shows an empty line.
        LinkState.UNKNOWN -> ""
    }

    /** The link status for a court reply. Silence is offline, a 200 is a real answer. */
    fun fromReply(r: DeviceSignin.CourtReply): LinkState = when (r) {
        is DeviceSignin.CourtReply.Silent -> LinkState.OFFLINE
        is DeviceSignin.CourtReply.Answered ->
            if (r.code == 200 && r.body.optBoolean("bound")) LinkState.LINKED
            else if (r.code == 200) LinkState.NOT_LINKED
            else LinkState.UNKNOWN
    }

    /** The message shown when Jin Browser is not available. */
    const val NO_BROWSER = "Install Jin Browser and sign in there first. It approves the link."

    /**
     * The plain message shown after a link attempt comes back. A given note
     * wins over the defaults when the link did not succeed.
     */
    fun resultNote(ok: Boolean, note: String?, resultOk: Boolean): String = when {
        // Success ignores any note.
        ok -> "Linked to your Jin account."
        // A non-blank note only matters when ok is false. resultOk just picks between the two
        // default messages.
        !note.isNullOrBlank() -> note
        resultOk -> "Jin Browser answered, but did not confirm the link. Sign in in Jin Browser first, then try again."
        else -> "Not linked. Jin Browser did not approve it. Open Jin Browser, sign in, then tap Link again."
    }
}
