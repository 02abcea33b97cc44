package brirorio.holdings.agents

/** A claimed agent card. The handle is the agent's name, the address is derived from it. */
data class AgentCard(val handle: String, val address: String)
