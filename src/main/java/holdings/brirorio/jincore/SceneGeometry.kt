package holdings.brirorio.jincore

import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Deterministic, seeded scene primitives. Identical inputs yield identical
 * outputs.
 */
object SceneGeometry {

    /**
     * A jagged ridge of [steps]+1 (x, y) points scaled to [w] by [h]. The
     * baseline sits [baseFrac] down the box and the crest rises by up to
     * [ampFrac] of the height.
     */
    fun ridge(
        seed: Long,
        w: Float,
        h: Float,
        baseFrac: Float,
        ampFrac: Float,
        peaks: Int,
        steps: Int = 56,
    ): FloatArray {
        // The three phases are drawn in this fixed order, so reordering them changes every ridge
        // for an existing seed.
        val rng = Random(seed)
        val p1 = rng.nextFloat() * (2 * PI.toFloat())
        val p2 = rng.nextFloat() * (2 * PI.toFloat())
        val p3 = rng.nextFloat() * (2 * PI.toFloat())
        // Zero or negative peaks still give one hump.
        val pk = peaks.coerceIn(1, 12)
        val pts = FloatArray((steps + 1) * 2)
        for (i in 0..steps) {
            val t = i.toFloat() / steps
            val s1 = abs(sin(pk * t * PI.toFloat() + p1))
            val s2 = abs(sin((pk * 2 + 1) * t * PI.toFloat() + p2))
            val s3 = sin((pk * 3 + 2) * t * PI.toFloat() + p3)
            // Weights bound jag to about -0.18..0.99, so the line can sit slightly below the
            // baseline.
            val jag = 0.62f * (s1 * s1) + 0.38f * s2 * 0.5f + 0.18f * s3
            val y = baseFrac - jag * ampFrac
            pts[2 * i] = t * w
            // Keeps points inside the box for any baseFrac or ampFrac.
            pts[2 * i + 1] = (y * h).coerceIn(0f, h)
        }
        return pts
    }

    /** Linear interpolation of y on a [ridge] point array at device x. */
    fun yAt(pts: FloatArray, x: Float): Float {
        val n = pts.size / 2
        if (n == 0) return 0f
        // Outside the point range, the end y values extend flat.
        if (x <= pts[0]) return pts[1]
        if (x >= pts[2 * (n - 1)]) return pts[2 * (n - 1) + 1]
        for (i in 0 until n - 1) {
            val x0 = pts[2 * i]
            val x1 = pts[2 * (i + 1)]
            if (x in x0..x1) {
                // Guards zero-width segments against division by zero.
                val f = if (x1 != x0) (x - x0) / (x1 - x0) else 0f
                val y0 = pts[2 * i + 1]
                return y0 + f * (pts[2 * (i + 1) + 1] - y0)
            }
        }
        return pts[1]
    }

    /**
     * Deterministic scatter of [count] points as (x, y, z) samples, each
     * component in [0, 1), drawn from one seeded stream.
     */
    fun scatter(seed: Long, count: Int): List<FloatArray> {
        val rng = Random(seed)
        // Three draws per point, in x, y, z order, so a smaller count yields a prefix of a larger
        // one.
        return List(count.coerceAtLeast(0)) { floatArrayOf(rng.nextFloat(), rng.nextFloat(), rng.nextFloat()) }
    }
}
