package jin.lang

/** Resource ceilings for one interpreter run. */
data class Limits(
    val maxSteps: Long = 50_000,
    val maxCallDepth: Int = 32,
    val maxLoopIterations: Long = 20_000,
    val maxStringLength: Int = 200_000,
    val maxSourceLength: Int = 100_000,
)
