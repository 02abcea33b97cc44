package brirorio.holdings.agents

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import holdings.brirorio.jincore.CrashLog
import holdings.brirorio.jincore.StoreKey
import kotlin.concurrent.thread

/** The Agents app: the welcome screen, then the Agents, Buy and Chat tabs. */
class AgentsActivity : ComponentActivity() {

    val REQ_LOCK = 1
    internal var afterAuth: (() -> Unit)? = null
    internal var afterAuthFail: ((String) -> Unit)? = null

    private lateinit var kv: PrefsKeyValue
    private lateinit var vault: AgentsVault
    private lateinit var cache: OwnedAgentsCache
    private lateinit var bodies: Map<Int, View>
    private val marks = mapOf(
        R.id.tab_agents to (R.id.tab_agents_indicator to R.id.tab_agents_label),
        R.id.tab_buy to (R.id.tab_buy_indicator to R.id.tab_buy_label),
        R.id.tab_chat to (R.id.tab_chat_indicator to R.id.tab_chat_label),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLog.install(this)
        setContentView(R.layout.activity_agents)
        kv = PrefsKeyValue(this)
        val box = SecureBox(StoreKey.aes("agents-box-v1"))
        vault = AgentsVault(kv, box)
        cache = OwnedAgentsCache(kv, box)

        val content = requireViewById<FrameLayout>(R.id.content)
        bodies = mapOf(R.id.tab_agents to R.layout.tab_agents, R.id.tab_buy to R.layout.tab_buy, R.id.tab_chat to R.layout.tab_chat)
            .mapValues { (_, layout) -> layoutInflater.inflate(layout, content, false).also(content::addView) }
        bodies.keys.forEach { tab -> requireViewById<View>(tab).setOnClickListener { show(tab) } }
        show(R.id.tab_agents)

        requireViewById<TextView>(R.id.owner_id_diag).text = vault.ownerIdForDisplay()
        requireViewById<View>(R.id.welcome_begin).setOnClickListener {
            requireViewById<View>(R.id.welcome_root).visibility = View.GONE
            show(R.id.tab_agents)
        }
    }

    /** Shows the body of [tab] and marks it selected. */
    private fun show(tab: Int) {
        for ((id, body) in bodies) {
            val on = id == tab
            val (indicator, label) = marks.getValue(id)
            body.visibility = if (on) View.VISIBLE else View.GONE
            requireViewById<View>(indicator).visibility = if (on) View.VISIBLE else View.INVISIBLE
            requireViewById<TextView>(label).setTextColor(getColor(if (on) R.color.jin_gold else R.color.jin_gold_dim))
        }
    }

    /** Runs key-gated [work] off the UI thread, prompting for the screen lock once if the key asks for it. */
    fun withKey(prompt: String, fail: (String) -> Unit, work: () -> Unit) {
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        thread(block = AgentsActivityWithKeyClosure(work, this, km, prompt, fail))
    }

    @Deprecated("Deprecated in ComponentActivity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_LOCK) {
            val after = afterAuth
            val fail = afterAuthFail
            afterAuth = null
            afterAuthFail = null
            if (resultCode == RESULT_OK && after != null) after() else fail?.invoke("Not confirmed.")
        }
    }
}
