package brirorio.holdings.agents

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AgentShelf {

    /** Fixed avatar palette. */
    val AVATAR_COLORS = intArrayOf(
        0xFFB03A2E.toInt(), // red
        0xFF8E44AD.toInt(), // purple
        0xFF1F6F8B.toInt(), // teal
        0xFF2E7D5B.toInt(), // green
        0xFFB7791F.toInt(), // amber
        0xFF5D6D7E.toInt(), // slate
        0xFF7D3C98.toInt(), // violet
        0xFF2874A6.toInt(), // blue
    )

    /** Stable hash into the palette so a given agent always keeps its color. */
    fun avatarColor(agentId: String): Int {
        // Masking the sign bit keeps h non-negative, so the modulo never gives a negative index,
        // even for Int.MIN_VALUE hash codes.
        val h = (agentId.hashCode() and 0x7fffffff)
        return AVATAR_COLORS[h % AVATAR_COLORS.size]
    }

    /** Initials of the first two words, uppercase. "·" if empty. */
    fun avatarInitials(name: String): String {
        val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (parts.isEmpty()) return "·"
        // Only the first character of each of the first two words counts, so "ada lovelace king"
        // gives "AL".
        val take = parts.take(2).map { it.first().uppercaseChar() }
        return take.joinToString("")
    }

    /** Case-insensitive search across display name and agentId. Empty query returns all. */
    fun filterAgents(
        agents: List<PurchaseClient.OwnedAgent>,
        query: String,
    ): List<PurchaseClient.OwnedAgent> {
        // Locale.US keeps case folding the same on every device, so query and names fold alike.
        val q = query.trim().lowercase(Locale.US)
        if (q.isEmpty()) return agents
        return agents.filter {
            it.displayName.lowercase(Locale.US).contains(q) ||
                it.agentId.lowercase(Locale.US).contains(q)
        }
    }

    enum class SortMode { NAME, NEWEST, OLDEST }

    /** Sort with pinned-first, then the chosen secondary order. */
    fun sortAgents(
        agents: List<PurchaseClient.OwnedAgent>,
        pinned: Set<String>,
        seenAt: Map<String, Long>,
        mode: SortMode,
    ): List<PurchaseClient.OwnedAgent> =
        agents.sortedWith(
            compareBy<PurchaseClient.OwnedAgent> { if (pinned.contains(it.agentId)) 0 else 1 }
                .thenComparator { a, b ->
                    when (mode) {
                        SortMode.NAME -> a.displayName.lowercase(Locale.US)
                            .compareTo(b.displayName.lowercase(Locale.US))
                        // Agents without a seenAt entry count as time 0, so NEWEST puts them last
                        // within their pinned group.
                        SortMode.NEWEST -> (seenAt[b.agentId] ?: 0L)
                            .compareTo(seenAt[a.agentId] ?: 0L)
                        // Missing entries count as Long.MAX_VALUE here, so OLDEST also puts them
                        // last.
                        SortMode.OLDEST -> (seenAt[a.agentId] ?: Long.MAX_VALUE)
                            .compareTo(seenAt[b.agentId] ?: Long.MAX_VALUE)
                    }
                }
        )

    /** Calendar day string (yyyy-MM-dd) in the default time zone. */
    fun formatDay(ts: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ts))
}
