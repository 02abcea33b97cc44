package brirorio.holdings.agents

object AgentsClaim {
    /** The card this phone's agent would hold for a handle. Null if invalid. */
    fun card(handle: String): AgentCard? {
        // An invalid handle yields null, never a card with an address built from it.
        if (!AgentsPolicy.validHandle(handle)) return null
        return AgentCard(handle, AgentsPolicy.addressFor(handle))
    }

}
