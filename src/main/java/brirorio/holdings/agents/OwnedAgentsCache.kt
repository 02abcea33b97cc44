package brirorio.holdings.agents

import holdings.brirorio.jincore.KeyValue
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Cache of the agents the user owns, sealed by `box` and stored in `kv`. When
// sealing fails, the entries are kept in memory for this process only.
class OwnedAgentsCache(private val kv: KeyValue, private val box: SecureBox) {
    private val memoryOnly = mutableListOf<PurchaseClient.OwnedAgent>()

    fun load(): List<PurchaseClient.OwnedAgent> {
        val persisted = kv.get(K_OWNED)?.let { sealed ->
            // Unreadable sealed data: fall back to the in-memory entries only.
            val plain = box.open(sealed) ?: return memoryOnly.toList()
            try {
                val arr = JSONArray(plain)
                (0 until arr.length()).map { i -> PurchaseClient.parseOwnedAgent(arr.getJSONObject(i)) }
            } catch (e: Exception) {
                // If the stored list can't be parsed, only session entries come back, and the next
                // successful add or remove overwrites the stored list with them.
                return memoryOnly.toList()
            }
        } ?: emptyList()
        // The in-memory fallback carries this-session-only entries (e.g. after a
        // seal failure). Merge so they still appear; persisted values win per id.
        if (memoryOnly.isEmpty()) return persisted
        val seen = LinkedHashMap<String, PurchaseClient.OwnedAgent>()
        (memoryOnly + persisted).forEach { seen[it.agentId] = it }
        return seen.values.toList()
    }

    // Returns true if the entry was persisted (sealed); false if the seal failed
    // and the entry is kept in the session-bound memory store only.
    @Throws(JSONException::class)
    fun add(agent: PurchaseClient.OwnedAgent): Boolean {
        val next = load().toMutableList()
        next.removeAll { it.agentId == agent.agentId }
        // The newest entry goes first, and the removal above keeps one entry per id.
        next.add(0, agent)
        val arr = JSONArray().apply {
            next.forEach { e ->
                put(JSONObject()
                    .put("agentId", e.agentId).put("agentType", e.agentType)
                    .put("displayName", e.displayName).put("paymail", e.paymail)
                    .put("email", e.email).put("walletId", e.walletId)
                    .put("testnet", e.testnet).put("status", e.status))
            }
        }
        val sealed = box.seal(arr.toString())
        if (sealed != null) {
            kv.put(K_OWNED, sealed)
            // load() already merged the session entries into the list just sealed, so they are now
            // persisted and the memory copy can be dropped.
            memoryOnly.clear()
            return true
        }
        // Seal failed. Keep the update in process-local memory only — still
        // dedup'd so re-add doesn't stack.
        memoryOnly.removeAll { it.agentId == agent.agentId }
        memoryOnly.add(0, agent)
        return false
    }

    // Returns true if the entry was purged from persistent storage (or was
    // absent). Returns false if the seal failed.
    fun remove(agentId: String): Boolean {
        val current = load()
        // There is nothing to write, so this counts as removed.
        if (current.none { it.agentId == agentId }) return true // already absent
        val next = current.filterNot { it.agentId == agentId }
        val arr = JSONArray().apply {
            next.forEach { e ->
                put(JSONObject()
                    .put("agentId", e.agentId).put("agentType", e.agentType)
                    .put("displayName", e.displayName).put("paymail", e.paymail)
                    .put("email", e.email).put("walletId", e.walletId)
                    .put("testnet", e.testnet).put("status", e.status))
            }
        }
        val sealed = box.seal(arr.toString())
        if (sealed != null) {
            kv.put(K_OWNED, sealed)
            // Without this, the merge in load() would bring back a session-only copy.
            memoryOnly.removeAll { it.agentId == agentId }
            return true
        }
        // Seal failed — purge the entry from memory so it doesn't reappear
        // from there, but report it could not be removed from disk.
        memoryOnly.removeAll { it.agentId == agentId }
        return false
    }

    companion object { const val K_OWNED = "owned.agents.sealed" }
}
