/*
 * Runs a single screen: a welcome overlay, then three tab bodies inflated into one frame and
 * switched by visibility. The Agents tab shows owned agents from an encrypted cache at once, then
 * refreshes them after a screen-lock-gated, device-signed attest and list fetch. Its status line
 * offers one next step (unlock, link or claim), worked out from `unlocked`, `linkState` and the
 * stored claim marker. The Buy tab posts a purchase and keeps the new agent in the cache. The Chat
 * tab posts to the court and polls the job, and `chatToken` drops stale replies. Network calls run
 * on worker threads and hand results back through `runOnUiThread`.
 */
package brirorio.holdings.agents

import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.ComponentActivity
import holdings.brirorio.jincore.CrashLog
import holdings.brirorio.jincore.DeviceKey
import holdings.brirorio.jincore.DeviceSignin
import holdings.brirorio.jincore.JinAccount
import holdings.brirorio.jincore.JinResolver
import holdings.brirorio.jincore.StoreKey
import org.json.JSONArray
import org.json.JSONObject
import kotlin.concurrent.thread

/** The Agents app: the welcome screen, then the Agents, Buy and Chat tabs. */
class AgentsActivity : ComponentActivity() {

    /**
     * Request code for the screen-lock confirmation; `onActivityResult` answers it by running
     * `afterAuth` or `afterAuthFail`, so it must stay distinct from `REQ_LINK`.
     */
    val REQ_LOCK = 1
    private val REQ_LINK = 2
    /**
     * Pending continuation for a lock confirmation; `onActivityResult` reads and clears both
     * callbacks before running either, so each confirmation result runs at most one of them, once.
     */
    internal var afterAuth: (() -> Unit)? = null
    internal var afterAuthFail: ((String) -> Unit)? = null

    private lateinit var kv: PrefsKeyValue
    private lateinit var vault: AgentsVault
    private lateinit var cache: OwnedAgentsCache
    /**
     * Tab button id to its inflated body; every key must also be in `marks`, because `show` uses
     * `getValue` and would throw on a missing tab.
     */
    private lateinit var bodies: Map<Int, View>
    private val marks = mapOf(
        R.id.tab_agents to (R.id.tab_agents_indicator to R.id.tab_agents_label),
        R.id.tab_buy to (R.id.tab_buy_indicator to R.id.tab_buy_label),
        R.id.tab_chat to (R.id.tab_chat_indicator to R.id.tab_chat_label),
    )

    /**
     * The list that `renderAgents` filters and sorts; it is always replaced by `cache.load()`,
     * never edited in place.
     */
    private var agents = listOf<PurchaseClient.OwnedAgent>()
    private var sort = AgentShelf.SortMode.NAME
    private var unlocked = false
    /**
     * Stays UNKNOWN until the first `unlock` completes.
     */
    private var linkState = LinkState.UNKNOWN
    /**
     * The agent picked from the list; its id goes into chat requests, and null means the chat
     * talks to the court itself.
     */
    private var selected: PurchaseClient.OwnedAgent? = null
    private val transcript = mutableListOf<ChatClient.ChatLine>()
    /**
     * Volatile because the UI thread increments it while a `speak` worker reads it in its poll
     * loop; each send and each cancel bumps it, so only the newest request's reply is shown.
     */
    @Volatile private var chatToken = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLog.install(this)
        setContentView(R.layout.activity_agents)
        kv = PrefsKeyValue(this)
        // One box with one key serves both the vault and the agent cache.
        val box = SecureBox(StoreKey.aes("agents-box-v1"))
        vault = AgentsVault(kv, box)
        cache = OwnedAgentsCache(kv, box)

        val content = requireViewById<FrameLayout>(R.id.content)
        // Each tab layout is inflated once and kept in the frame; switching tabs only changes
        // visibility, so the tab views keep their content across switches.
        bodies = mapOf(R.id.tab_agents to R.layout.tab_agents, R.id.tab_buy to R.layout.tab_buy, R.id.tab_chat to R.layout.tab_chat)
            .mapValues { (_, layout) -> layoutInflater.inflate(layout, content, false).also(content::addView) }
        bodies.keys.forEach { tab -> requireViewById<View>(tab).setOnClickListener { show(tab) } }
        show(R.id.tab_agents)
        requireViewById<View>(R.id.welcome_begin).setOnClickListener {
            requireViewById<View>(R.id.welcome_root).visibility = View.GONE
            show(R.id.tab_agents)
        }

        requireViewById<TextView>(R.id.owner_id_diag).text = vault.ownerIdForDisplay()
        requireViewById<View>(R.id.agents_status).setOnClickListener { step() }
        requireViewById<EditText>(R.id.agents_search).addTextChangedListener(onText { renderAgents() })
        requireViewById<TextView>(R.id.agents_sort).setOnClickListener {
            // Cycles the sort modes in declaration order and wraps: the last mode's ordinal + 1,
            // modulo the count, gives 0, the first mode.
            sort = AgentShelf.SortMode.values()[(sort.ordinal + 1) % AgentShelf.SortMode.values().size]
            renderAgents()
        }
        setUpBuy()
        setUpChat()
        // Cached agents are drawn before any network call, so the list shows even while offline or
        // locked.
        agents = cache.load()
        renderAgents()
        renderStatus()
        // Starts the lock prompt and the refresh as soon as the screen opens.
        unlock()
    }

    /** Shows the body of [tab] and marks it selected. */
    private fun show(tab: Int) {
        // Visits every tab, not just the chosen one, so exactly one body is visible; indicators
        // use INVISIBLE so the tab row keeps its size, while bodies use GONE.
        for ((id, body) in bodies) {
            val on = id == tab
            val (indicator, label) = marks.getValue(id)
            body.visibility = if (on) View.VISIBLE else View.GONE
            requireViewById<View>(indicator).visibility = if (on) View.VISIBLE else View.INVISIBLE
            requireViewById<TextView>(label).setTextColor(getColor(if (on) R.color.jin_gold else R.color.jin_gold_dim))
        }
    }

    private fun onText(then: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // A null Editable reaches the callback as an empty string.
        override fun afterTextChanged(s: Editable?) = then(s?.toString() ?: "")
    }

    private fun status(text: String) { requireViewById<TextView>(R.id.agents_status).text = text }

    // ---- Agents tab ----

    private fun pinned(): Set<String> = kv.get(K_PINNED)?.split(',')?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()

    /**
     * Scans every stored key with the seen prefix; a value that doesn't parse as a number counts
     * as time 0.
     */
    private fun seenAt(): Map<String, Long> =
        kv.keys().filter { it.startsWith(K_SEEN) }.associate { it.removePrefix(K_SEEN) to (kv.get(it)?.toLongOrNull() ?: 0L) }

    /** Keeps [a] in the cache and notes when this phone first saw it; false: this session only. */
    private fun keep(a: PurchaseClient.OwnedAgent): Boolean {
        // The first-seen time is written only when absent, so keeping the same agent again keeps
        // its original time for sorting.
        if (kv.get(K_SEEN + a.agentId) == null) kv.put(K_SEEN + a.agentId, System.currentTimeMillis().toString())
        return cache.add(a)
    }

    private fun renderAgents() {
        val list = requireViewById<LinearLayout>(R.id.agents_list)
        val pins = pinned()
        requireViewById<TextView>(R.id.agents_sort).text = sort.name
        list.removeAllViews()
        val query = requireViewById<EditText>(R.id.agents_search).text.toString()
        // Filters by the search text first, then sorts what is left, using the pins and first-seen
        // times read at this render.
        for (a in AgentShelf.sortAgents(AgentShelf.filterAgents(agents, query), pins, seenAt(), sort)) {
            val row = layoutInflater.inflate(R.layout.item_agent, list, false)
            row.requireViewById<TextView>(R.id.agent_seal).apply {
                text = AgentShelf.avatarInitials(a.displayName)
                backgroundTintList = ColorStateList.valueOf(AgentShelf.avatarColor(a.agentId))
            }
            row.requireViewById<TextView>(R.id.agent_name).text = a.displayName
            row.requireViewById<TextView>(R.id.agent_paymail).text = a.paymail
            row.requireViewById<TextView>(R.id.agent_wallet).text = a.walletId
            // Joins the type's label (or the raw type when it isn't in AGENT_TYPES), "testnet"
            // when flagged, and the status only when it isn't "active"; for example, a testnet
            // agent with status "paused" shows "Label · testnet · paused".
            row.requireViewById<TextView>(R.id.agent_chip).text = listOfNotNull(
                PurchaseClient.AGENT_TYPES.firstOrNull { it.first == a.agentType }?.second ?: a.agentType,
                "testnet".takeIf { a.testnet },
                a.status.takeIf { it != "active" },
            ).joinToString(" · ")
            row.requireViewById<TextView>(R.id.agent_pin).apply {
                text = if (a.agentId in pins) "★" else "☆"
                setOnClickListener {
                    // Toggles against the pin set captured at render time and stores it
                    // comma-joined; the re-render reads it back fresh.
                    kv.put(K_PINNED, (if (a.agentId in pins) pins - a.agentId else pins + a.agentId).joinToString(","))
                    renderAgents()
                }
            }
            // Tapping a row makes it the chat target and switches to the Chat tab.
            row.setOnClickListener {
                selected = a
                requireViewById<TextView>(R.id.chat_header).text = "${a.displayName} — ${a.paymail}"
                show(R.id.tab_chat)
            }
            list.addView(row)
        }
    }

    /**
     * Counts as claimed once the claim key exists at all, whatever its value.
     */
    private fun nextStep() = AgentsFlow.next(unlocked, linkState == LinkState.LINKED, kv.get(K_CLAIMED) != null)

    private fun renderStatus() {
        val prompt = when (nextStep()) {
            NextStep.UNLOCK -> "Tap to unlock your agents."
            NextStep.LINK -> "Tap to link this phone to your Jin account."
            NextStep.CLAIM -> "Tap to attach your agents to your Jin account."
            NextStep.SHOW_AGENT -> ""
        }
        // Drops blank parts, so SHOW_AGENT leaves only the link line, and an empty link line
        // leaves only the prompt.
        status(listOf(AgentsLink.line(linkState), prompt).filter { it.isNotBlank() }.joinToString("\n"))
    }

    /** Performs the single next step that the status line offers. */
    private fun step() {
        // Uses the same `nextStep()` as `renderStatus`, so a tap does what the prompt offered, as
        // long as state hasn't changed since the last render.
        when (nextStep()) {
            NextStep.UNLOCK -> unlock()
            NextStep.LINK -> withKey("Link this phone", ::status) {
                // The intent is built on the worker thread after the key gate; the activity must
                // start on the UI thread.
                val i = JinAccount.linkIntent()
                runOnUiThread {
                    try {
                        @Suppress("DEPRECATION")
                        startActivityForResult(i, REQ_LINK)
                    } catch (e: ActivityNotFoundException) {
                        status(AgentsLink.NO_BROWSER)
                    }
                }
            }
            NextStep.CLAIM -> withKey("Attach your agents", ::status) { claim() }
            // Nothing is left to do, so the tap just scrolls the list to the top.
            NextStep.SHOW_AGENT -> requireViewById<ScrollView>(R.id.agents_scroll).fullScroll(View.FOCUS_UP)
        }
    }

    /** This phone's key, a timestamp and the key's signature over [text] of its fingerprint and that time. */
    private fun deviceProof(text: (String, Long) -> String): JSONObject {
        // Makes sure the key exists before its public half is read.
        DeviceKey.ensure()
        val pub = DeviceKey.publicKeyB64()
        val ts = System.currentTimeMillis()
        // The same `ts` value is both sent and signed: for example, `authText("agent-list", fp,
        // ts)` covers the fingerprint of the sent public key and that exact time.
        return JSONObject().put("devicePub", pub).put("ts", ts).put("sig", DeviceKey.sign(text(DeviceSignin.fingerprint(pub), ts)))
    }

    /** Confirms it's the owner, asks the court whether this phone is linked, then loads the agents. */
    private fun unlock() = withKey("Unlock your agents", ::status) {
        // Attests with an empty `knownPaymails` array; the reply becomes this run's link state
        // unless the list says otherwise.
        val state = AgentsLink.fromReply(DeviceSignin.postSigned("attest", deviceProof(DeviceSignin::attestText).put("knownPaymails", JSONArray())))
        val listed = loadList()
        runOnUiThread {
            unlocked = true
            // A successful list that reports `linked` wins over the attest answer; in every other
            // case the attest state stands.
            linkState = if (listed is PurchaseClient.ListResult.Ok && listed.linked) LinkState.LINKED else state
            showList(listed)
        }
    }

    /**
     * Called on worker threads; it sends the device proof as headers, maps any non-2xx code to
     * Offline with that code, and maps IOException to the offline line; other exceptions are not
     * caught here.
     */
    private fun loadList(): PurchaseClient.ListResult = try {
        val p = deviceProof { fp, ts -> DeviceSignin.authText("agent-list", fp, ts) }
        val headers = mapOf("x-device-pub" to p.getString("devicePub"), "x-device-ts" to p.get("ts").toString(), "x-device-sig" to p.getString("sig"))
        val (code, body) = JinResolver.getWith(PurchaseClient.listUrl(JinResolver.COURT), headers)
        if (code in 200..299) PurchaseClient.parseListResponse(body)
        else PurchaseClient.ListResult.Offline("The faces service answered HTTP $code.")
    } catch (e: java.io.IOException) {
        PurchaseClient.ListResult.Offline(AgentsLink.line(LinkState.OFFLINE))
    }

    private fun showList(r: PurchaseClient.ListResult) {
        val offline = requireViewById<TextView>(R.id.agents_offline)
        // Hides the offline banner first, so it shows only while the latest result is Offline.
        offline.visibility = View.GONE
        // On Ok, every returned agent is kept and the list is reloaded from the cache, so earlier
        // cached agents stay listed; Failed only sets the status text; every case re-renders the
        // list.
        when (r) {
            is PurchaseClient.ListResult.Ok -> { r.agents.forEach(::keep); agents = cache.load(); renderStatus() }
            is PurchaseClient.ListResult.Failed -> status(r.message)
            is PurchaseClient.ListResult.Offline -> { offline.text = r.detail; offline.visibility = View.VISIBLE; renderStatus() }
        }
        renderAgents()
    }

    private fun claim() {
        // Without an owner id nothing is posted; the status shows the vault's display text
        // instead.
        val owner = vault.ensureOwnerId() ?: return runOnUiThread { status(vault.ownerIdForDisplay()) }
        val body = deviceProof { fp, ts -> DeviceSignin.authText("agent-claim", fp, ts) }.put("humanId", owner)
        // A silent court gives null, and the parser's result may also be null; either way the
        // claim counts as not taken.
        val n = when (val r = DeviceSignin.postSignedTo(PurchaseClient.claimUrl(JinResolver.COURT), body)) {
            is DeviceSignin.CourtReply.Answered -> PurchaseClient.parseClaimResponse(r.body.toString())
            is DeviceSignin.CourtReply.Silent -> null
        }
        // Refetches the list on this worker thread, and only after a successful claim, so the UI
        // thread gets a ready result.
        val listed = if (n != null) loadList() else null
        runOnUiThread {
            if (n == null) return@runOnUiThread status("The court did not take the claim. Try again later.")
            // Storing the count makes `nextStep` stop offering CLAIM.
            kv.put(K_CLAIMED, n.toString())
            listed?.let(::showList)
            // Set after `showList`, so this message replaces the status `showList` may have
            // written.
            status("Claimed $n agent(s) for your Jin account.\n" + AgentsLink.line(linkState))
        }
    }

    // ---- Buy tab ----

    private fun setUpBuy() {
        val type = requireViewById<Spinner>(R.id.buy_type)
        // The adapter lists labels in AGENT_TYPES order, which lets `selectedItemPosition` index
        // AGENT_TYPES directly when building the purchase.
        type.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, PurchaseClient.AGENT_TYPES.map { it.second })
        val result = requireViewById<TextView>(R.id.buy_result)
        requireViewById<EditText>(R.id.buy_search).addTextChangedListener(onText { text ->
            val card = AgentsClaim.card(text.trim())
            // Shows dollars and two-digit cents: 150 cents gives "US$1.50", and 5 cents gives
            // "US$0.05".
            result.text = if (card == null) "A handle is 2 to 24 letters or digits, - or _."
            else "${card.address} — US$%d.%02d on testnet".format(AgentsPolicy.CLAIM_CENTS / 100, AgentsPolicy.CLAIM_CENTS % 100)
        })
        val buy = requireViewById<TextView>(R.id.buy_testnet_button)
        buy.setOnClickListener {
            val name = requireViewById<EditText>(R.id.buy_name).text.toString()
            // The name is checked before the owner id is read; an invalid name stops here with a
            // message.
            if (!PurchaseClient.validDisplayName(name)) return@setOnClickListener run { result.text = "A name needs 2 to 48 characters." }
            // An unreadable owner aborts before any request is sent, so no purchase goes out
            // without an owner.
            val owner = when (val s = vault.ownerState) {
                is AgentsVault.OwnerState.Ready -> s.id
                is AgentsVault.OwnerState.Unreadable -> return@setOnClickListener run { result.text = "Your owner id can't be read right now (secure storage hiccup). Nothing was bought." }
            }
            val body = PurchaseClient.buildPurchaseBody(owner, PurchaseClient.AGENT_TYPES[type.selectedItemPosition].first,
                name.trim(), requireViewById<CheckBox>(R.id.buy_pseudonymous).isChecked)
            // Blocks repeat taps until the reply is handled; it is re-enabled on the UI thread
            // whatever the outcome.
            buy.isEnabled = false
            thread {
                // A silent court is shown as the offline line, just like a failed list fetch.
                val r = when (val reply = DeviceSignin.postSignedTo(PurchaseClient.buildPurchaseUrl(JinResolver.COURT), body)) {
                    is DeviceSignin.CourtReply.Answered -> PurchaseClient.parseHttpPurchase(reply.code, reply.body.toString())
                    is DeviceSignin.CourtReply.Silent -> PurchaseClient.PurchaseResult.Offline(AgentsLink.line(LinkState.OFFLINE))
                }
                runOnUiThread {
                    buy.isEnabled = true
                    result.text = when (r) {
                        is PurchaseClient.PurchaseResult.Ok -> {
                            // Keeps the agent before reloading the cache, then notes on screen
                            // when the cache declined it.
                            val kept = keep(r.agent)
                            agents = cache.load()
                            renderAgents()
                            "${r.agent.displayName} — ${r.agent.paymail}" + if (kept) "" else " (kept for this session only)"
                        }
                        is PurchaseClient.PurchaseResult.Failed -> r.message
                        is PurchaseClient.PurchaseResult.Offline -> r.detail
                    }
                }
            }
        }
    }

    // ---- Chat tab ----

    private fun setUpChat() {
        requireViewById<TextView>(R.id.chat_header).text = "The court"
        requireViewById<TextView>(R.id.chat_capabilities).text =
            Capabilities.forAgent().joinToString("\n", transform = Capabilities::statusLine)
        val input = requireViewById<EditText>(R.id.chat_input)
        val send = requireViewById<View>(R.id.chat_send)
        val cancel = requireViewById<View>(R.id.chat_cancel)
        send.setOnClickListener {
            val text = input.text.toString().trim()
            // Blank or whitespace-only input sends nothing.
            if (text.isEmpty()) return@setOnClickListener
            say(ChatClient.ChatLine("You", text))
            input.setText("")
            send.isEnabled = false
            cancel.visibility = View.VISIBLE
            // Claims a fresh token for this send; the cancel button and later sends make it stale.
            val token = ++chatToken
            // Captured at send time, so a later change of selection can't change who this reply is
            // shown as coming from.
            val asked = selected
            val body = ChatClient.buildSpeakBody(text, asked?.agentId, vault.ownerId)
            thread {
                val r = speak(body, token)
                runOnUiThread {
                    // A cancelled or superseded request is dropped here, and the buttons stay as
                    // the newer action left them.
                    if (token != chatToken) return@runOnUiThread
                    send.isEnabled = true
                    cancel.visibility = View.GONE
                    when (r) {
                        is ChatClient.SpeakResult.Answered ->
                            if (r.lines.isEmpty()) say(ChatClient.ChatLine("Court", "The court finished without a reply."))
                            else r.lines.forEach(::say)
                        is ChatClient.SpeakResult.GateRefused -> say(ChatClient.ChatLine("Court", r.spoken))
                        is ChatClient.SpeakResult.NotCapable -> say(ChatClient.ChatLine(asked?.displayName ?: "Court", r.honestMessage))
                        is ChatClient.SpeakResult.Offline -> say(ChatClient.ChatLine("Court", r.detail))
                        is ChatClient.SpeakResult.SystemNotice -> say(ChatClient.ChatLine("Court notice", r.notice))
                    }
                }
            }
        }
        cancel.setOnClickListener {
            // Bumping the token ends the worker's poll loop at its next check and makes the UI
            // drop its result.
            chatToken++
            send.isEnabled = true
            cancel.visibility = View.GONE
            say(ChatClient.ChatLine("Court", "Stopped waiting for the reply."))
        }
        requireViewById<View>(R.id.chat_voice).setOnClickListener {
            say(ChatClient.ChatLine(selected?.displayName ?: "Court", Capabilities.cantDoYet("voice input")))
        }
        requireViewById<View>(R.id.chat_history).setOnClickListener {
            requireViewById<ScrollView>(R.id.chat_scroll).fullScroll(View.FOCUS_UP)
        }
        requireViewById<View>(R.id.chat_export).setOnClickListener {
            // Exports the whole transcript of this screen's session as plain text through the
            // system chooser.
            val title = "Agents chat " + AgentShelf.formatDay(System.currentTimeMillis())
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, transcript.joinToString("\n") { "${it.speaker}: ${it.text}" })
            startActivity(Intent.createChooser(send, title))
        }
    }

    /** Posts [body] to the court and polls its job until it settles, or until [token] is cancelled. */
    private fun speak(body: JSONObject, token: Int): ChatClient.SpeakResult {
        val reply = DeviceSignin.postSignedTo(ChatClient.buildSpeakUrl(JinResolver.COURT), body)
        // Anything other than an answered reply is treated as offline.
        if (reply !is DeviceSignin.CourtReply.Answered) return ChatClient.SpeakResult.Offline(AgentsLink.line(LinkState.OFFLINE))
        var raw = reply.body.toString()
        // Only the first reply is checked for a gate refusal; the polls after it are not.
        ChatClient.parseGateRefusal(reply.code, raw)?.let { return it }
        // A reply without a job id is taken as the final answer, with no polling.
        val job = ChatClient.parseJobStart(raw) ?: return ChatClient.parsePoll(raw)
        // Polls every 500 ms for at most 60 s, so roughly 120 polls before it gives up.
        val until = System.currentTimeMillis() + 60_000
        // When cancelled, the loop stops and returns the last parse; the UI then discards it
        // because the token no longer matches.
        while (!ChatClient.isFinished(raw) && token == chatToken) {
            if (System.currentTimeMillis() > until) return ChatClient.SpeakResult.Offline("The court took too long to answer.")
            Thread.sleep(500)
            // Only the poll body is used; the poll's HTTP status is ignored.
            raw = try { JinResolver.get(ChatClient.buildPollUrl(JinResolver.COURT, job)).second } catch (e: java.io.IOException) {
                return ChatClient.SpeakResult.Offline(AgentsLink.line(LinkState.OFFLINE))
            }
        }
        return ChatClient.parsePoll(raw)
    }

    private fun say(line: ChatClient.ChatLine) {
        // Every shown line is recorded, including notices, so the export matches the screen.
        transcript += line
        val list = requireViewById<LinearLayout>(R.id.chat_messages)
        val row = layoutInflater.inflate(R.layout.item_message, list, false)
        // Only the exact speaker "You" gets the user bubble.
        row.setBackgroundResource(if (line.speaker == "You") R.drawable.bg_bubble_user else R.drawable.bg_bubble_agent)
        // The kingdom is appended only when it isn't blank.
        row.requireViewById<TextView>(R.id.msg_speaker).text = listOf(line.speaker, line.kingdom).filter { it.isNotBlank() }.joinToString(" · ")
        row.requireViewById<TextView>(R.id.msg_text).text = line.text
        list.addView(row)
        // Posted so the scroll happens after the new row is laid out; scrolling at once would stop
        // short of it.
        requireViewById<ScrollView>(R.id.chat_scroll).post { requireViewById<ScrollView>(R.id.chat_scroll).fullScroll(View.FOCUS_DOWN) }
    }

    /** Runs key-gated [work] off the UI thread, prompting for the screen lock once if the key asks for it. */
    fun withKey(prompt: String, fail: (String) -> Unit, work: () -> Unit) {
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // The gated work always starts on a new thread, so callers may run blocking network code
        // inside `work`.
        thread(block = AgentsKeyGatedWork(work, this, km, prompt, fail))
    }

    @Deprecated("Deprecated in ComponentActivity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_LOCK) {
            // Takes both callbacks and clears the fields before running either, so a stray second
            // result finds nothing left to run.
            val after = afterAuth
            val fail = afterAuthFail
            afterAuth = null
            afterAuthFail = null
            // A cancelled lock screen, or no pending continuation, reports "Not confirmed."
            // through the fail callback, if one is set.
            if (resultCode == RESULT_OK && after != null) after() else fail?.invoke("Not confirmed.")
        } else if (requestCode == REQ_LINK) {
            // Linking counts only when the result is OK and the returned data carries `linked =
            // true`.
            val ok = resultCode == RESULT_OK && data?.getBooleanExtra("linked", false) == true
            status(AgentsLink.resultNote(ok, data?.getStringExtra("note"), resultCode == RESULT_OK))
            // After a successful link, unlocking again refreshes the link state and the list.
            if (ok) unlock()
        }
    }

    private companion object {
        const val K_PINNED = "agents.pinned"
        /**
         * Prefix only: each agent's id is appended to make its own first-seen key.
         */
        const val K_SEEN = "agents.seen."
        const val K_CLAIMED = "agents.claimed"
    }
}
