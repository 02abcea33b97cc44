package holdings.brirorio.jincore

/** One mountain ridge of a scene, with its optional mist band. */
data class Ridge(
    val seed: Long,
    val baseFrac: Float,
    val ampFrac: Float,
    val peaks: Int,
    val color: Int,
    val mistColor: Int,
)
