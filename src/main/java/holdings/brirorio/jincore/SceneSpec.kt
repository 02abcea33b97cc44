package holdings.brirorio.jincore

/**
 * Parameters of a procedurally drawn scene: sky gradient, orb, ridge layers,
 * pavilion, pines, birds, stars, waves and seal.
 */
data class SceneSpec(
    val id: String,
    val skyTop: Int,
    val skyMid: Int,
    val skyBottom: Int,
    val orb: Int,
    val orbX: Float,
    val orbY: Float,
    val orbR: Float,
    val orbHalo: Int,
    val ridges: List<Ridge>,
    val pavilionRidge: Int,
    val pavilionX: Float,
    val pavilion: Int,
    val pines: Int,
    val pine: Int,
    val birds: Int,
    val bird: Int,
    val stars: Int,
    val waves: Int,
    val wave: Int,
    val seal: Int,
)
