/*
 * Holds one run's outcome: a success flag, optional value and error text, and log lines.
 */
package holdings.brirorio.jincore

data class RunResult(
    val ok: Boolean,
    val value: String?,
    val error: String?,
    val log: List<String>,
)
