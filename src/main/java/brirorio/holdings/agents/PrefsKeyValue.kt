/*
 * Implements KeyValue over the private SharedPreferences file "agents_vault"; put and remove use
 * apply, so later reads see changes at once while disk writes finish in the background.
 */
package brirorio.holdings.agents

import android.content.Context
import android.content.SharedPreferences
import holdings.brirorio.jincore.KeyValue

// KeyValue backed by a plain private SharedPreferences file.
class PrefsKeyValue(context: Context) : KeyValue {

    private val prefs: SharedPreferences = context.getSharedPreferences("agents_vault", Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)
    override fun put(key: String, value: String) { prefs.edit().putString(key, value).apply() }
    override fun remove(key: String) { prefs.edit().remove(key).apply() }
    /**
     * Returns a copy of the keys present when called.
     */
    override fun keys(): Set<String> = prefs.all.keys.toSet()
}
