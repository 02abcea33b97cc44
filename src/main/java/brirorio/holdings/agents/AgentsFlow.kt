package brirorio.holdings.agents

object AgentsFlow {
    /** The single next action the agents card should offer. */
    fun next(unlocked: Boolean, linked: Boolean, claimed: Boolean): NextStep = when {
        // Checks run in order, so the earliest missing step wins: locked and unlinked gives
        // UNLOCK.
        !unlocked -> NextStep.UNLOCK
        !linked -> NextStep.LINK
        !claimed -> NextStep.CLAIM
        else -> NextStep.SHOW_AGENT
    }
}
