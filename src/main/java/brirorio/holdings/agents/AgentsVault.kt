package brirorio.holdings.agents

import holdings.brirorio.jincore.KeyValue
import java.util.UUID

/**
 * Agent handle, deposit address, and the owner id that tags every
 * holding.
 *
 * Handle and address are sealed with [SecureBox] and stored through
 * [KeyValue]. The owner id is minted only when neither its plain nor its
 * sealed copy exists, and is memoized in memory once resolved.
 */
class AgentsVault(
    private val kv: KeyValue,
    private val box: SecureBox,
) {
    companion object {
        const val K_OWNER_ID = "owner.id.sealed"
        const val K_HANDLE = "handle.sealed"
        const val K_ADDRESS = "address.sealed"
        const val K_OWNER_ID_PLAIN = "owner.id"
    }

    /**
     * Cleared only by forget(), so once set, later changes to either stored key go unseen by this
     * instance.
     */
    private var memOwnerId: String? = null

    /**
     * Owner identity — states a caller must be able to tell apart,
     * because they demand opposite user messages: [Ready] (proceed, tag
     * with the id) and [Unreadable] (do NOT proceed — a sealed id exists
     * but can't be opened; minting a new one would tag deposits to an
     * identity nothing holds).
     */
    sealed interface OwnerState {
        data class Ready(val id: String) : OwnerState
        object Unreadable : OwnerState
    }

    /**
     * Reads the owner id in strict priority order — memory, plain,
     * sealed, mint-only-if-absent — so only a run with neither key set
     * ever mints a new id. A found-sealed id is copied to the plain key
     * and memoized.
     */
    private fun resolveOwner(): OwnerState {
        memOwnerId?.let { return OwnerState.Ready(it) }
        // A blank plain id counts as absent and falls through to the sealed copy.
        val plain = kv.get(K_OWNER_ID_PLAIN)?.takeIf { it.isNotBlank() }
        if (plain != null) { memOwnerId = plain; return OwnerState.Ready(plain) }
        val sealed = kv.get(K_OWNER_ID)
        if (sealed != null) {
            val v = box.open(sealed)
            if (!v.isNullOrBlank()) {
                kv.put(K_OWNER_ID_PLAIN, v)
                memOwnerId = v
                return OwnerState.Ready(v)
            }
            // Not memoized, so each read retries opening the sealed copy. No id is minted here,
            // because a new one would orphan deposits tagged with the sealed id.
            return OwnerState.Unreadable
        }
        // Reached only when neither key is set. The fresh id goes to the plain key only, so later
        // runs take the plain branch.
        val fresh = "owner-${UUID.randomUUID()}"
        kv.put(K_OWNER_ID_PLAIN, fresh)
        memOwnerId = fresh
        return OwnerState.Ready(fresh)
    }

    /** The resolved id, or null if unreadable. Callers that must tell the cases apart use [ownerState]. */
    fun ensureOwnerId(): String? = when (val s = ownerState) {
        is OwnerState.Ready -> s.id
        is OwnerState.Unreadable -> null
    }

    /**
     * Resolves on every read, so an Unreadable result can turn Ready without a new instance.
     */
    val ownerState: OwnerState
        get() = resolveOwner()

    val ownerId: String?
        get() = ensureOwnerId()

    /** Text for a display-only surface: never null, so an unreadable id reads as a storage problem rather than a missing owner. */
    fun ownerIdForDisplay(): String =
        when (val s = resolveOwner()) {
            is OwnerState.Ready -> s.id
            is OwnerState.Unreadable -> "unreadable — secure storage hiccup"
        }

    var handle: String?
        get() = kv.get(K_HANDLE)?.let { box.open(it) }
        set(value) {
            // If seal returns null, nothing is written and the previous sealed value stays.
            if (value == null) kv.remove(K_HANDLE) else box.seal(value)?.let { kv.put(K_HANDLE, it) }
        }

    var address: String?
        get() = kv.get(K_ADDRESS)?.let { box.open(it) }
        set(value) {
            if (value == null) kv.remove(K_ADDRESS) else box.seal(value)?.let { kv.put(K_ADDRESS, it) }
        }

    /** Wipes the agent book, including both copies of the owner id and its in-memory cache. */
    fun forget() {
        kv.remove(K_HANDLE); kv.remove(K_ADDRESS)
        // With both keys gone, the next owner read mints a new id.
        kv.remove(K_OWNER_ID)
        kv.remove(K_OWNER_ID_PLAIN); memOwnerId = null
    }
}
