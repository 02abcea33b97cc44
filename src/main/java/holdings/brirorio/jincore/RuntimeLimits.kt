package holdings.brirorio.jincore

/**
 * Resource ceilings for script execution.
 *
 * - [maxSourceChars]    length of accepted source text
 * - [maxSteps]          engine steps per run
 * - [maxCallDepth]      nested calls
 * - [maxLoopIterations] iterations of any single loop
 * - [maxStringChars]    length of any string value
 * - [maxWallMs]         wall-clock time per run
 * - [maxKvKeyChars]     length of a key-value store key
 * - [maxKvValueChars]   length of a key-value store value
 * - [maxKvWritesPerRun] key-value store writes per run
 * - [maxLogLines]       lines retained in the run log
 * - [maxLogLineChars]   characters retained per log line
 */
data class RuntimeLimits(
    val maxSteps: Long = 50_000,
    val maxCallDepth: Int = 32,
    val maxLoopIterations: Long = 20_000,
    val maxStringChars: Int = 200_000,
    val maxSourceChars: Int = 100_000,
    val maxWallMs: Long = 3_000,
    val maxKvKeyChars: Int = 128,
    val maxKvValueChars: Int = 32_768,
    val maxKvWritesPerRun: Int = 500,
    val maxLogLines: Int = 200,
    val maxLogLineChars: Int = 1_000,
)
