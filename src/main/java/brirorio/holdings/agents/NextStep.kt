package brirorio.holdings.agents

/** The single next action the agents card offers, see [AgentsFlow.next]. */
enum class NextStep { UNLOCK, LINK, CLAIM, SHOW_AGENT }
