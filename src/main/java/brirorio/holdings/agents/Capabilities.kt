package brirorio.holdings.agents

/**
 * What the agent can actually do, stated plainly and not oversold.
 *
 * [State.UNVERIFIED] marks capabilities that are declared but not yet
 * confirmed; [State.NOT_WIRED] marks ones the agent cannot do at all.
 */
object Capabilities {

    enum class State { REAL, UNVERIFIED, NOT_WIRED }

    data class Capability(
        val id: String,
        val label: String,
        val state: State,
    )

    /**
     * Every entry is currently UNVERIFIED, so this list never produces the REAL or NOT_WIRED lines
     * below.
     */
    fun forAgent(): List<Capability> = listOf(
        Capability("chat", "Conversation", State.UNVERIFIED),
        Capability("reasoning", "Reasoning over the court corpus", State.UNVERIFIED),
        Capability("image", "Image generation", State.UNVERIFIED),
        Capability("video", "Video generation", State.UNVERIFIED),
        Capability("code", "Code writing", State.UNVERIFIED),
    )

    /** One plain, in-character status line per capability, for the surface that shows an agent's card. */
    fun statusLine(c: Capability): String = when (c.state) {
        /**
         * The when is exhaustive over State, so a new state fails to compile until it gets a line
         * here.
         */
        State.REAL -> "${c.label}: live"
        State.UNVERIFIED -> "${c.label}: not yet verified — ask and the agent will say plainly if it can't"
        State.NOT_WIRED -> "${c.label}: I can't do that yet"
    }

    /**
     * The plain refusal text to hand back, in the agent's voice, if
     * asked to use a capability that isn't wired up.
     */
    fun cantDoYet(label: String): String =
        "I can't do that yet — $label is not wired up behind me. " +
            "I'd rather tell you that than fake it."
}
