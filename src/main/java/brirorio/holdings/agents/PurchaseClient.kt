package brirorio.holdings.agents

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * PurchaseClient — builds the faces-service agent requests (purchase, list, claim) and parses
 * their replies. Pure in, pure out: no HTTP and no Android types here.
 *
 * The purchase body always carries the stub payment receipt from [testnetReceiptJson] and is
 * tagged for [NETWORK_TESTNET].
 */
object PurchaseClient {

    /** The agent types the app offers, as (key, label) pairs. */
    val AGENT_TYPES: List<Pair<String, String>> = listOf(
        "public" to "Public agent",
        "business" to "Business agent",
        "personal" to "Personal agent",
        "pseudonymous" to "Pseudonymous agent (private by default)",
        "custom" to "Custom agent",
    )

    /** The network these client bodies are tagged for. */
    const val NETWORK_TESTNET = "testnet"

    /** The faces-service agent paths. */
    const val PURCHASE_PATH = "/v1/faces/agent/purchase"
    const val LIST_PATH = "/v1/faces/agent/list"

    /** The claim (re-link) endpoint. */
    const val CLAIM_PATH = "/v1/faces/agent/claim"

    /** `POST {facesBase}/v1/faces/agent/claim`. */
    fun claimUrl(facesBase: String): String =
        facesBase.trimEnd('/') + CLAIM_PATH

    /** `GET {facesBase}/v1/faces/agent/list?viewerId={viewerId}` — the roster looked up by viewer id. */
    @Deprecated("The court no longer looks agents up by id; use listUrl with a signed request")
    fun buildListUrl(facesBase: String, viewerId: String): String =
        facesBase.trimEnd('/') + LIST_PATH +
            "?viewerId=" + urlEncode(viewerId)

    /** `GET {facesBase}/v1/faces/agent/list` — the agent roster. No viewer parameter. */
    fun listUrl(facesBase: String): String = facesBase.trimEnd('/') + LIST_PATH

    fun urlEncode(s: String): String =
        URLEncoder.encode(s, "UTF-8")

    fun buildPurchaseUrl(facesBase: String): String = facesBase.trimEnd('/') + PURCHASE_PATH

    /** The stub payment receipt sent with every purchase. */
    fun testnetReceiptJson(): JSONObject = JSONObject()
        .put("stub", true)
        .put("testMode", true)

    /** The purchase POST body. */
    fun buildPurchaseBody(
        humanId: String,
        agentType: String,
        displayName: String,
        pseudonymous: Boolean,
    ): JSONObject = JSONObject()
        .put("humanId", humanId)
        .put("agentType", agentType)
        .put("displayName", displayName)
        .put("pseudonymous", pseudonymous)
        .put("usdPaymentReceipt", testnetReceiptJson())
        .put("network", NETWORK_TESTNET)

    /** An agent as faces-service returns it. */
    data class OwnedAgent(
        val agentId: String,
        val agentType: String,
        val displayName: String,
        val paymail: String,
        val email: String,
        val walletId: String,
        val testnet: Boolean,
        val status: String,
    )

    sealed class PurchaseResult {
        data class Ok(val agent: OwnedAgent) : PurchaseResult()

        /** The service refused, or the reply could not be read. */
        data class Failed(val code: String, val message: String) : PurchaseResult()

        /** The call produced no usable answer (e.g. an unexpected HTTP status). */
        data class Offline(val detail: String) : PurchaseResult()
    }

    /**
     * Parse the faces-service purchase response. On success the agent lives under `purchase`;
     * a failure carries `code` and `message`. Unparseable JSON is [PurchaseResult.Failed]
     * with code `BAD_RESPONSE`.
     */
    fun parsePurchaseResponse(raw: String): PurchaseResult {
        val j = try {
            JSONObject(raw)
        } catch (e: Exception) {
            return PurchaseResult.Failed("BAD_RESPONSE", "The server answered in a form I could not read.")
        }

        if (!j.optBoolean("ok", false)) {
            return PurchaseResult.Failed(
                code = j.optString("code", "PURCHASE_FAILED"),
                message = j.optString("message", "The purchase did not go through. Nothing was charged."),
            )
        }

        val bought = j.optJSONObject("purchase") ?: JSONObject()
        return PurchaseResult.Ok(parseOwnedAgent(bought))
    }

    /**
     * Parse a faces-service list response into an agent roster: the agents under `agents`
     * plus the `linked` flag. A failure carries `code` and `message`; a reply that cannot be
     * read is [ListResult.Failed] with code `BAD_RESPONSE`.
     */
    fun parseListResponse(raw: String): ListResult {
        return try {
            val j = JSONObject(raw)

            if (!j.optBoolean("ok", false)) {
                ListResult.Failed(
                    code = j.optString("code", "LIST_FAILED"),
                    message = j.optString("message", "Could not load your agents."),
                )
            } else {
                val arr = j.optJSONArray("agents") ?: JSONArray()
                val agents = (0 until arr.length()).map { parseOwnedAgent(arr.getJSONObject(it)) }
                ListResult.Ok(agents, linked = j.optBoolean("linked", false))
            }
        } catch (e: Exception) {
            ListResult.Failed("BAD_RESPONSE", "The server answered in a form I could not read.")
        }
    }

    /**
     * Turn an HTTP status and body into a [PurchaseResult]. A 2xx is parsed as usual. Otherwise
     * a readable service failure is kept (a duplicate slug becomes `NAME_TAKEN`), and anything
     * else is reported as [PurchaseResult.Offline].
     */
    fun parseHttpPurchase(status: Int, body: String): PurchaseResult {
        if (status in 200..299) {
            return parsePurchaseResponse(body)
        }
        val parsed = parsePurchaseResponse(body)
        if (parsed is PurchaseResult.Failed && parsed.code != "BAD_RESPONSE") {
            if (parsed.code == "DUPLICATE_SLUG") {
                return PurchaseResult.Failed(
                    code = "NAME_TAKEN",
                    message = "That name is taken — pick another name for your agent.",
                )
            }
            return parsed
        }
        return PurchaseResult.Offline(
            detail = "The faces service answered HTTP $status.",
        )
    }

    /** The agent list is skipped when there is no handle to ask about. */
    fun shouldSkipAgentList(handle: String?): Boolean = handle.isNullOrBlank()

    // ── Agent CLAIM (owner linking) ──────────────────────────────────────────────────

    /**
     * Parse a `POST /v1/faces/agent/claim` reply: on success the `claimed` count (0 if absent);
     * anything else, including bad JSON, → null.
     */
    fun parseClaimResponse(raw: String): Int? {
        return try {
            val j = JSONObject(raw)
            if (j.optBoolean("ok", false)) j.optInt("claimed", 0) else null
        } catch (e: Exception) {
            null
        }
    }

    fun parseOwnedAgent(o: JSONObject): OwnedAgent = OwnedAgent(
        agentId = o.optString("agentId"),
        agentType = o.optString("agentType"),
        displayName = o.optString("displayName"),
        paymail = o.optString("paymail"),
        email = o.optString("email"),
        walletId = o.optString("walletId"),
        testnet = o.optBoolean("testnet", true),
        status = o.optString("status", "active"),
    )

    /** The outcome of an agent list request. */
    sealed class ListResult {
        data class Ok(
            val agents: List<OwnedAgent>,
            /** The `linked` flag from the server reply. */
            val linked: Boolean = false,
        ) : ListResult()
        data class Failed(
            val code: String,
            val message: String,
        ) : ListResult()
        data class Offline(val detail: String) : ListResult()
    }

    /** Check a display name before it is submitted: 2..48 chars after trim. Local guard only. */
    fun validDisplayName(name: String): Boolean {
        val t = name.trim()
        return t.length in 2..48
    }
}
