package brirorio.holdings.agents

/** Whether this phone is linked to a Jin account, as the court last answered. */
enum class LinkState { LINKED, NOT_LINKED, OFFLINE, UNKNOWN }
