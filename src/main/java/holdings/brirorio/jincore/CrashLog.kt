package holdings.brirorio.jincore

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Crash sink: persists uncaught exceptions to a bounded file so they can be shown on the next boot.
 *
 *   CrashLog.install(ctx)              // in onCreate, before anything else
 *   CrashLog.tail(ctx)                 // -> String?  what to surface on the next boot
 */
object CrashLog {
    private const val MAX_BYTES = 64 * 1024   // bounded; a crash loop must not fill the disk

    @Volatile private var dir: File? = null
    @Volatile private var installed = false
    @Volatile private var version = "?"

    /** Idempotent. Wraps (never replaces) the previous default handler, so other reporters still run. */
    fun install(ctx: Context) {
        // Dir and version are refreshed on every call, even after the handler is installed.
        dir = ctx.applicationContext.filesDir
        version = runCatching { AppUpdateConfig.of(ctx).versionName }.getOrDefault("?")
        if (installed) return
        installed = true
        val prior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            record("FATAL on thread ${t.name}", e)
            // The prior handler runs after the record is written, because it may end the process.
            prior?.uncaughtException(t, e)   // chain to the previous handler
        }
    }

    /** Append one crash record now. Best-effort: a crash sink that itself crashes is worse than none. */
    fun record(where: String, t: Throwable) {
        // Until install sets dir, records are dropped silently.
        val d = dir ?: return
        recordTo(d, where, t)
    }

    /** The real work. Tail-trims so a crash loop stays bounded. */
    fun recordTo(dir: File, where: String, t: Throwable, now: Long = System.currentTimeMillis()) {
      runCatching {
        val trace = StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()
        val f = File(dir, "crash.log")
        // Trimming happens before the append, so the file can exceed the limit by one record. Past
        // the limit, the older half is dropped; for example, 70,000 chars keeps the last 35,000.
        if (f.exists() && f.length() > MAX_BYTES) f.writeText(f.readText().let { it.substring(it.length / 2) })
        f.appendText("[$now] $version $where\n$trace\n")
      }
    }

    /** What to show on the next boot, or null if nothing crashed. Bounded read. */
    fun tail(dir: File, maxChars: Int = 1500): String? = runCatching {
        val f = File(dir, "crash.log")
        if (!f.exists()) null
        else f.readText().takeLast(maxChars).ifBlank { null }
    }.getOrNull()

    fun tail(ctx: Context): String? = tail(ctx.filesDir)
}
