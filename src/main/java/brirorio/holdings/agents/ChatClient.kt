package brirorio.holdings.agents

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client logic for the court chat: URL building, request/response parsing,
 * and the court protocol types.
 *
 * This object builds requests and parses the court's JSON replies: a real
 * lines reply, a [SpeakResult.NotCapable] answer when the runner has no model
 * backend, an offline notice when the reply is an error or cannot be read, or
 * an echoed [SpeakResult.SystemNotice]. It never fabricates a court
 * attendant's reply.
 */
object ChatClient {

    /** The marker the court runner stamps when it answers without a model backend. */
    const val REHEARSAL_MARKER = "Rehearsal, not a model call."

    data class ChatLine(val speaker: String, val text: String, val kingdom: String = "")

    data class Seat(val name: String, val kingdom: String, val role: String, val status: String)

    sealed class SpeakResult {
        data class Answered(val lines: List<ChatLine>, val provider: String?) : SpeakResult()
        /**
         * The gate refused the voice outright. [spoken] is the court's own
         * sentence, surfaced verbatim. [code] is the gate reason (e.g.
         * CHAT_NOT_AVAILABLE).
         */
        data class GateRefused(val code: String, val spoken: String) : SpeakResult()
        /** The court answered but with no model backend; [honestMessage] says so. */
        data class NotCapable(val honestMessage: String) : SpeakResult()
        /** An error reply or an unreadable answer; [detail] is honest text. */
        data class Offline(val detail: String) : SpeakResult()
        /** A notice from the court to echo. */
        data class SystemNotice(val notice: String) : SpeakResult()
    }

    // A trailing / on the base is trimmed.
    fun buildSpeakUrl(courtBase: String): String = courtBase.trimEnd('/') + "/v1/court/speak"

    fun buildPollUrl(courtBase: String, jobId: String): String =
        courtBase.trimEnd('/') + "/v1/court/speak/" + URLEncoder.encode(jobId, "UTF-8")

    fun buildRosterUrl(courtBase: String): String = courtBase.trimEnd('/') + "/v1/court/roster"

    fun buildSpeakBody(text: String, agentId: String?, viewerId: String?): JSONObject =
        JSONObject().put("text", text).apply {
            if (!agentId.isNullOrBlank()) put("agentId", agentId)
            if (!viewerId.isNullOrBlank()) put("viewerId", viewerId)
        }

    /** The job id from a speak-start reply, or null if no job was started. */
    fun parseJobStart(raw: String): String? = try {
        val o = JSONObject(raw)
        if (o.optBoolean("ok", false)) {
            o.optJSONObject("job")?.optString("id")?.takeIf { it.isNotBlank() }
        } else null
    } catch (e: Exception) {
        null
    }

    /**
     * Recognises a 403 gate refusal body and surfaces its [SpeakResult.GateRefused.spoken]
     * sentence verbatim. Returns null if [status] is not 403, so callers can
     * fall through to normal handling.
     */
    fun parseGateRefusal(status: Int, raw: String): SpeakResult.GateRefused? {
        if (status != 403) return null
        return try {
            val o = JSONObject(raw)
            val spoken = o.optString("spoken").ifBlank {
                "That agent is not available for chat."
            }
            val code = o.optString("code", "CHAT_NOT_AVAILABLE")
            SpeakResult.GateRefused(code, spoken)
        } catch (e: Exception) {
            SpeakResult.GateRefused("CHAT_NOT_AVAILABLE", "That agent is not available for chat.")
        }
    }

    /**
     * Interpret a /speak or /speak/<jobId> reply. A court backed by a model
     * yields [SpeakResult.Answered]; a notice yields [SpeakResult.SystemNotice];
     * a runner without a model backend yields [SpeakResult.NotCapable]; an error
     * or unreadable reply yields [SpeakResult.Offline].
     */
    fun parsePoll(raw: String): SpeakResult {
        return try {
            val o = JSONObject(raw)
            if (!o.optBoolean("ok", false)) {
                return SpeakResult.Offline("The court answered with an error; the message did not go through.")
            }
            val job = o.optJSONObject("job") ?: JSONObject()
            val notice = job.optString("notice")
            when {
                notice.isNotBlank() -> SpeakResult.SystemNotice(notice)
                // labor=false: no model backend is answering.
                !job.optBoolean("labor", true) -> SpeakResult.NotCapable(
                    "I can't do that yet — the court runner has no model backend answering right now, " +
                        "so I won't pretend it answered."
                )
                else -> {
                    val lines = parseLines(job.optJSONArray("lines") ?: org.json.JSONArray())
                    // Rehearsal fallback: the court answered in form only, with no model behind it.
                    if (lines.any { it.text.contains(REHEARSAL_MARKER) }) {
                        SpeakResult.NotCapable(
                            "I can't do that yet — the court runner is in rehearsal mode with no model " +
                                "backend, so I won't pretend it answered."
                        )
                    } else SpeakResult.Answered(lines, job.optString("provider").takeIf { it.isNotBlank() })
                }
            }
        } catch (e: Exception) {
            SpeakResult.Offline("The court's answer arrived in a form I could not read.")
        }
    }

    fun parseLines(arr: org.json.JSONArray): List<ChatLine> =
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val text = o.optString("text")
            if (text.isBlank()) null
            else ChatLine(o.optString("name").ifBlank { "Court" }, text, o.optString("kingdom"))
        }

    /** True when a poll reply shows the job has settled, finished, failed or ended with a notice. */
    fun isFinished(raw: String): Boolean {
        return try {
            val job = JSONObject(raw).optJSONObject("job") ?: return false
            when (job.optString("state")) {
                "settled", "done", "failed" -> true
                else -> job.optString("finishedAt").isNotBlank() || hasTerminalNotice(job)
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun hasTerminalNotice(job: JSONObject): Boolean =
        job.optString("notice").isNotBlank() || !job.optBoolean("labor", true)

    fun parseRoster(raw: String): List<Seat> {
        return try {
            val o = JSONObject(raw)
            if (!o.optBoolean("ok", false)) return emptyList()
            val arr = o.optJSONArray("seats") ?: org.json.JSONArray()
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    Seat(it.optString("name"), it.optString("kingdom"), it.optString("role"), it.optString("status"))
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
