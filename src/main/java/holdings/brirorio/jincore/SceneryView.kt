/*
 * Paints a layered landscape onto a Canvas from one SceneSpec, back to front: sky, stars, orb and
 * halo, waves, ridges with mist and pavilion, pines, birds, then a bottom tint band. Positions
 * come from SceneGeometry, whose ridge outlines are flat x,y arrays read by fill, yAt and
 * pavilion. One Paint and one Path are shared by every helper, so each step sets the style, color
 * or shader it needs and clears shaders after use. Sizes scale with the view's width or height.
 */
package holdings.brirorio.jincore

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

/** Canvas scenery drawn from a [SceneSpec], with its shapes laid out by
 *  [SceneGeometry]. */
internal class SceneryView(
    ctx: Context,
    private val spec: SceneSpec,
) : View(ctx) {

    /**
     * Shared by onDraw and all helpers; a shader left set here would tint every later layer.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        // Clears state left by the last frame, which had ended with a shader and FILL style.
        paint.reset()
        paint.isAntiAlias = true

        // Sky: three-stop gradient reaching its last stop at 80% of the height.
        paint.shader = LinearGradient(
            0f, 0f, 0f, h * 0.8f,
            intArrayOf(spec.skyTop, spec.skyMid, spec.skyBottom),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
        )
        cv.drawRect(0f, 0f, w, h, paint)
        paint.shader = null

        if (spec.stars > 0) {
            paint.style = Paint.Style.FILL
            // Stars sit only in the top half: y is the second value times h times 0.5.
            SceneGeometry.scatter(7L, spec.stars).forEach { s ->
                paint.color = 0xFFE6ECFF.toInt()
                // Set after color, so it replaces the color's own alpha; a third value of 0.5
                // gives 80 + 75 = 155.
                paint.alpha = (80 + s[2] * 150).toInt()
                cv.drawCircle(s[0] * w, s[1] * h * 0.5f, 0.8f + s[2] * 1.6f, paint)
            }
            paint.alpha = 255
        }

        // Celestial orb with a soft halo.
        val ox = spec.orbX * w
        val oy = spec.orbY * h
        // Radius follows width, not height: orbR 0.11 at w 1000 gives 110 px, and a halo 352 px
        // wide that fades from orbHalo to transparent.
        val orbR = spec.orbR * w
        paint.shader = RadialGradient(
            ox, oy, orbR * 3.2f,
            intArrayOf(spec.orbHalo, 0), null, Shader.TileMode.CLAMP,
        )
        cv.drawCircle(ox, oy, orbR * 3.2f, paint)
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = spec.orb
        cv.drawCircle(ox, oy, orbR, paint)

        // Drawn before the ridges, so any ridge covers the waves where they overlap.
        if (spec.waves > 0) wavesLayer(cv, w, h)

        // Ridges in list order, each with an optional mist band.
        val ys = spec.ridges.map { r ->
            SceneGeometry.ridge(r.seed, w, h, r.baseFrac, r.ampFrac, r.peaks)
        }
        // List order is painting order, so each later ridge covers the ones before it.
        spec.ridges.forEachIndexed { i, r ->
            val y = ys[i]
            fill(cv, y, h, r.color)
            // Mist band below the ridge's highest crest.
            if (r.mistColor ushr 24 != 0) {
                // Odd indices are y values; the smallest is the highest crest, and an empty
                // outline falls back to mid-height.
                val top = y.filterIndexed { j, _ -> j % 2 == 1 }.minOrNull() ?: h * 0.5f
                val depth = h - top
                // With h 1000 and top 600, depth is 400 and the band runs 640 to 784, clear at
                // both ends and full mistColor halfway.
                val mistTop = top + 0.1f * depth
                val mistBottom = depth * 0.46f + top
                paint.shader = LinearGradient(
                    0f, mistTop,
                    0f, mistBottom,
                    intArrayOf(0, r.mistColor, 0), floatArrayOf(0f, 0.5f, 1f),
                    Shader.TileMode.CLAMP,
                )
                cv.drawRect(0f, mistTop, w, mistBottom, paint)
                paint.shader = null
            }
            // Pavilion sits on the ridge the spec picks.
            if (i == spec.pavilionRidge) pavilion(cv, w, h, y)
        }

        // Pines on the nearest ridge.
        if (spec.pines > 0 && ys.isNotEmpty()) {
            val nearest = ys.last()
            SceneGeometry.scatter(19L, spec.pines).forEach { s ->
                val px = (0.04f + s[0] * 0.92f) * w
                // Base sits 1.2% of h below the nearest ridge so the trunk meets the ground;
                // height is h times 0.035 plus 0.035 times the third value.
                pine(cv, px, SceneGeometry.yAt(nearest, px) + h * 0.012f, h * (0.035f + s[2] * 0.035f))
            }
        }

        // Birds.
        if (spec.birds > 0) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = w * 0.004f
            paint.color = spec.bird
            paint.strokeCap = Paint.Cap.ROUND
            SceneGeometry.scatter(29L, spec.birds).forEach { s ->
                val bx = (0.08f + s[0] * 0.55f) * w
                val by = (0.1f + s[1] * 0.22f) * h
                val sz = w * (0.014f + s[2] * 0.014f)
                path.reset()
                path.moveTo(bx - sz, by)
                path.quadTo(bx - sz * 0.4f, by - sz * 0.8f, bx, by)
                path.quadTo(bx + sz * 0.4f, by - sz * 0.8f, bx + sz, by)
                cv.drawPath(path, paint)
            }
            paint.style = Paint.Style.FILL
        }

        // Bottom band: fades into a translucent tint of the nearest ridge.
        val bandTop = h * 0.72f
        // Keeps the nearest ridge's RGB but forces alpha to 0x99, so 0xFF150803 becomes
        // 0x99150803; with no ridges, skyTop is used.
        paint.shader = LinearGradient(
            0f, bandTop, 0f, h,
            intArrayOf(0, (spec.ridges.lastOrNull()?.color ?: spec.skyTop) and 0x00FFFFFF or 0x99000000.toInt()),
            null, Shader.TileMode.CLAMP,
        )
        cv.drawRect(0f, bandTop, w, h, paint)
        paint.shader = null
    }

    /**
     * Needs at least one x,y pair; the shape drops from the first x at the bottom edge, traces
     * every pair, then drops back down at the last x.
     */
    private fun fill(cv: Canvas, y: FloatArray, h: Float, color: Int) {
        path.reset()
        path.moveTo(y[0], h)
        var i = 0
        while (i < y.size) { path.lineTo(y[i], y[i + 1]); i += 2 }
        path.lineTo(y[y.size - 2], h)
        path.close()
        paint.style = Paint.Style.FILL
        paint.color = color
        cv.drawPath(path, paint)
    }

    /**
     * Canopies step down by 0.27 of hh and widen, with half-widths about 0.25, 0.40 and 0.56 of
     * hh, each 0.5 hh tall.
     */
    private fun pine(cv: Canvas, x: Float, base: Float, hh: Float) {
        paint.style = Paint.Style.FILL
        paint.color = spec.pine
        // Three stacked triangular canopies.
        for (i in 0..2) {
            val ci = i.toFloat()
            val top = base - hh + ci * hh * 0.27f
            val bot = top + hh * 0.5f
            val half = (0.45f + ci * 0.28f) * (hh * 0.55f)
            path.reset()
            path.moveTo(x, top)
            path.lineTo(x - half, bot)
            path.lineTo(x + half, bot)
            path.close()
            cv.drawPath(path, paint)
        }
        // Trunk.
        cv.drawRect(x - hh * 0.03f, base - hh * 0.1f, x + hh * 0.03f, base, paint)
    }

    /**
     * The unit u is 5% of width; every tier, eave and opening is placed in multiples of u above
     * ground.
     */
    private fun pavilion(cv: Canvas, w: Float, h: Float, y: FloatArray) {
        val x = spec.pavilionX * w
        val ground = SceneGeometry.yAt(y, x) + h * 0.004f
        val u = w * 0.05f
        paint.style = Paint.Style.FILL
        paint.color = spec.pavilion
        // Main hall.
        cv.drawRect(x - u * 1.5f, ground - u * 0.18f, x + u * 1.5f, ground + u * 0.2f, paint)
        cv.drawRect(x - u * 1.0f, ground - u * 0.95f, x + u * 1.0f, ground - u * 0.18f, paint)
        eaves(cv, x, ground - u * 0.95f, u * 1.7f, u * 0.55f)
        // Upper tier.
        cv.drawRect(x - u * 0.6f, ground - u * 1.75f, x + u * 0.6f, ground - u * 1.15f, paint)
        eaves(cv, x, ground - u * 1.75f, u * 1.2f, u * 0.5f)
        // Spire.
        cv.drawRect(x - u * 0.03f, ground - u * 2.55f, x + u * 0.03f, ground - u * 2.2f, paint)
        // Dark translucent openings.
        paint.color = 0x66000000
        // Three openings centered at -0.5u, 0 and +0.5u, each 0.14u wide, painted over the hall.
        for (dx in -1..1) cv.drawRect(x + dx * u * 0.5f - u * 0.07f, ground - u * 0.85f, x + dx * u * 0.5f + u * 0.07f, ground - u * 0.2f, paint)
    }

    /**
     * Closed roof shape: upper edge rises from both tips to a peak at y minus rise, lower edge
     * curves back under.
     */
    private fun eaves(cv: Canvas, cx: Float, y: Float, half: Float, rise: Float) {
        path.reset()
        path.moveTo(cx - half, y - rise * 0.55f)
        path.quadTo(cx - half * 0.55f, y + rise * 0.15f, cx - half * 0.2f, y - rise * 0.05f)
        path.lineTo(cx, y - rise)
        path.lineTo(cx + half * 0.2f, y - rise * 0.05f)
        path.quadTo(cx + half * 0.55f, y + rise * 0.15f, cx + half, y - rise * 0.55f)
        path.quadTo(cx + half * 0.6f, y + rise * 0.35f, cx, y + rise * 0.25f)
        path.quadTo(cx - half * 0.6f, y + rise * 0.35f, cx - half, y - rise * 0.55f)
        path.close()
        cv.drawPath(path, paint)
    }

    /**
     * With w 800, amp is 100: rows of upward half-circle arcs 200 wide, starting at x -100 on even
     * rows and 0 on odd rows.
     */
    private fun wavesLayer(cv: Canvas, w: Float, h: Float) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = spec.wave
        val amp = w / 8f
        for (i in 0 until spec.waves) {
            val y = h * (0.8f + i * 0.05f)
            // Odd rows shift by one amp so their arcs sit between those of the row above.
            var x = -amp + (i % 2) * amp
            while (x < w + amp) {
                cv.drawArc(x, y, x + amp * 2f, y + amp * 2f, 180f, 180f, false, paint)
                x += amp * 2f
            }
        }
        paint.style = Paint.Style.FILL
    }
}
