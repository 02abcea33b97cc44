package holdings.brirorio.jincore

import java.util.concurrent.ConcurrentHashMap

/** The built-in scenery compositions and the registry of added
 *  scenery packs. Pure data over [SceneSpec]: no view code. */
object Scenes {

    /** Layered misted ridges under a large moon, with a pavilion on
     *  the second ridge, pines and birds. */
    val JIN = SceneSpec(
        id = "jin",
        skyTop = 0xFF1A0C02.toInt(),
        orbX = 0.70f, orbY = 0.30f, orbR = 0.11f,
        orb = 0xFFF4C542.toInt(), orbHalo = 0x55F4C542,
        ridges = listOf(
            Ridge(11L, 0.58f, 0.20f, 3, 0xFF7A2E18.toInt(), 0x55F4C542),
            Ridge(23L, 0.70f, 0.20f, 4, 0xFF4E1C0E.toInt(), 0x66E8B070),
            Ridge(37L, 0.82f, 0.18f, 3, 0xFF2E1108.toInt(), 0x55C98A50),
            Ridge(41L, 0.96f, 0.12f, 5, 0xFF150803.toInt(), 0x00000000),
        ),
        pavilionRidge = 1, pavilionX = 0.26f, pavilion = 0xFFF4C542.toInt(),
        pines = 7, pine = 0xFF0C0502.toInt(),
        birds = 5, bird = 0xFFFFE9A8.toInt(),
        waves = 0, wave = 0x00000000,
        stars = 0, seal = 0xFFF4C542.toInt(),
        skyMid = 0xFF5A1A0A.toInt(),
        skyBottom = 0xFFB5532A.toInt(),
    )

    /** Two dark ridges under a small pale moon. */
    val PLAIN = SceneSpec(
        id = "plain",
        skyTop = 0xFF000000.toInt(),
        orbX = 0.78f, orbY = 0.26f, orbR = 0.05f,
        orb = 0xFFEDEDED.toInt(), orbHalo = 0x14FFFFFF,
        ridges = listOf(
            Ridge(5L, 0.70f, 0.16f, 3, 0xFF0C1015.toInt(), 0x22FFFFFF),
            Ridge(9L, 0.86f, 0.14f, 4, 0xFF050607.toInt(), 0x00000000),
        ),
        pavilionRidge = 0, pavilionX = 0.30f, pavilion = 0xFF8A8A8A.toInt(),
        pines = 0, pine = 0xFF000000.toInt(),
        birds = 0, bird = 0xFFEDEDED.toInt(),
        waves = 0, wave = 0x00000000,
        stars = 0, seal = 0xFFFFFFFF.toInt(),
        skyMid = 0xFF05070A.toInt(),
        skyBottom = 0xFF10151C.toInt(),
    )

    /** A starfield over dark ridges, with a pavilion and pines. */
    val SPACE = SceneSpec(
        id = "space",
        skyTop = 0xFF060B1F.toInt(),
        orbX = 0.72f, orbY = 0.24f, orbR = 0.09f,
        orb = 0xFFE8E4D0.toInt(), orbHalo = 0x33E8C27A,
        ridges = listOf(
            Ridge(61L, 0.62f, 0.18f, 3, 0xFF1A2550.toInt(), 0x44E8C27A),
            Ridge(67L, 0.76f, 0.20f, 4, 0xFF111A3E.toInt(), 0x4478A0FF),
            Ridge(71L, 0.90f, 0.16f, 3, 0xFF080D24.toInt(), 0x33C0A0FF),
            Ridge(73L, 1.00f, 0.10f, 5, 0xFF040715.toInt(), 0x00000000),
        ),
        pavilionRidge = 1, pavilionX = 0.30f, pavilion = 0xFFE8C27A.toInt(),
        pines = 5, pine = 0xFF03050F.toInt(),
        birds = 0, bird = 0xFFE6ECFF.toInt(),
        waves = 0, wave = 0x00000000,
        stars = 70, seal = 0xFFE8C27A.toInt(),
        skyMid = 0xFF0F1838.toInt(),
        skyBottom = 0xFF2A2F66.toInt(),
    )

    /** A light sky over cobalt ridges, with waves, a pavilion, pines
     *  and birds in the same blue. */
    val PORCELAIN = SceneSpec(
        id = "porcelain",
        skyTop = 0xFFDCE8F7.toInt(),
        orbX = 0.74f, orbY = 0.28f, orbR = 0.10f,
        orb = 0xFFFFFFFF.toInt(), orbHalo = 0x66FFFFFF,
        ridges = listOf(
            Ridge(81L, 0.58f, 0.20f, 3, 0xFFA9C0E4.toInt(), 0x88FFFFFF.toInt()),
            Ridge(83L, 0.70f, 0.20f, 4, 0xFF7C9FD6.toInt(), 0x99FFFFFF.toInt()),
            Ridge(89L, 0.82f, 0.18f, 3, 0xFF4B78C2.toInt(), 0x88FFFFFF.toInt()),
            Ridge(97L, 0.94f, 0.12f, 5, 0xFF1F4E9C.toInt(), 0x00000000),
        ),
        pavilionRidge = 1, pavilionX = 0.27f, pavilion = 0xFF1F4E9C.toInt(),
        pines = 6, pine = 0xFF16396F.toInt(),
        birds = 4, bird = 0xFF1F4E9C.toInt(),
        waves = 3, wave = 0x661F4E9C,
        stars = 0, seal = 0xFF1F4E9C.toInt(),
        skyMid = 0xFFEAF1FA.toInt(),
        skyBottom = 0xFFF8FAFD.toInt(),
    )

    /**
     * Declared after the four compositions because object properties initialize in textual order;
     * placed above them, this list would hold nulls. Ids here must be unique, since forTheme
     * returns the first match. In the compositions, a mist color with zero alpha, as on each
     * nearest ridge, draws no mist band. pavilionRidge is a zero-based index into ridges.
     */
    val ALL = listOf(JIN, PLAIN, SPACE, PORCELAIN)

    /** Scenery packs added through [register]: themeId -> SceneSpec. */
    private val packs = ConcurrentHashMap<String, SceneSpec>()

    /** Register a scenery pack. A pack cannot shadow one of the
     *  built-in compositions: such ids are ignored. */
    fun register(spec: SceneSpec) {
        // Built-in ids are dropped without notice, so a pack can never replace one; forTheme also
        // checks ALL first.
        if (ALL.any { it.id == spec.id }) return
        // A later pack with the same id replaces the earlier one. ConcurrentHashMap rejects null
        // keys, so forTheme only looks here for a non-null id. It also lets register and forTheme
        // run on different threads.
        packs[spec.id] = spec
    }

    /** The scenery for an active theme id: the built-in
     *  compositions first, then registered packs, then jin. */
    fun forTheme(id: String?): SceneSpec =
        ALL.firstOrNull { it.id == id } ?: id?.let { packs[it] } ?: JIN
}
