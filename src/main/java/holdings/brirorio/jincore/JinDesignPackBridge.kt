package holdings.brirorio.jincore

import android.content.Context
import android.webkit.JavascriptInterface

/**
 * The design-pack JavaScript bridge: lets pack pages apply or revert a design pack
 * through [DesignPacks]. JS-facing strings return `"ok:<packId>"` / `"error:<message>"`
 * so the web layer never needs to throw across the bridge.
 */
class JinDesignPackBridge(private val ctx: Context) {

    /**
     * WebView calls this off the main thread.
     */
    @JavascriptInterface
    fun apply(packId: String): String {
        // An unknown packId returns an error before any swap is tried.
        val info = DesignPacks.get(ctx, packId)
            ?: return "error:That design isn't in this app. Open Jin Design to get it."
        // A swap that ended as Reverted still reports `ok`. Only Partial and Failed reach JS as
        // errors.
        return when (val r = DesignPacks.applyInfo(ctx, info)) {
            is PackSwapManager.Result.Applied  -> "ok:${r.packId}"
            is PackSwapManager.Result.Reverted -> "ok:${r.packId}"
            is PackSwapManager.Result.Partial  -> "error:${r.message}"
            is PackSwapManager.Result.Failed   -> "error:${r.message}"
        }
    }

    /**
     * Uses the same result-to-string mapping as [apply].
     */
    @JavascriptInterface
    fun revert(): String = when (val r = DesignPacks.revert(ctx)) {
        is PackSwapManager.Result.Applied  -> "ok:${r.packId}"
        is PackSwapManager.Result.Reverted -> "ok:${r.packId}"
        is PackSwapManager.Result.Partial  -> "error:${r.message}"
        is PackSwapManager.Result.Failed   -> "error:${r.message}"
    }

    @JavascriptInterface
    fun activePack(): String = DesignPacks.activePack(ctx)

    @JavascriptInterface
    fun edition(): String = DesignPacks.edition(ctx)
}
