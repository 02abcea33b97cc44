/*
 * Paints a full-view background chosen by theme.backdrop. WAVES draws stroked half-arcs over the
 * lower part, LATTICE draws a radial glow under a grid of framed cells, and STARS draws a vertical
 * gradient with 140 twinkling, drifting dots and two rings; other backdrops show only theme.bg.
 * Only STARS animates: attaching starts an endless animator that writes phase and invalidates,
 * onDraw reads phase, and detaching cancels it. One Paint is shared by all branches, so each
 * branch sets its own style, color or shader first.
 */
package holdings.brirorio.jincore

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import kotlin.math.sin
import kotlin.random.Random

/** Animated or textured backdrop keyed by the theme's Backdrop. Cheap vector rendering. */
class BackdropView(
    ctx: Context, private val theme: JinTheme, private val animate: Boolean = true
) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var phase = 0f
    private var anim: ValueAnimator? = null

    private data class Star(val x: Float, val y: Float, val r: Float, val off: Float)
    /**
     * Positions are fractions from 0 to 1, scaled by the current size at draw time. Radius runs
     * from 0.6 to 2.4 px, and off is a twinkle offset of up to about 2π.
     */
    private val stars = List(140) { Star(Random.nextFloat(), Random.nextFloat(), 0.6f + Random.nextFloat() * 1.8f, Random.nextFloat() * 6.28f) }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // If this condition fails, phase stays 0 and the stars are drawn static.
        if (theme.backdrop == Backdrop.STARS && animate && animatorsEnabled()) {
            anim = ValueAnimator.ofFloat(0f, 6.2832f).apply {
                duration = 9000L; repeatCount = ValueAnimator.INFINITE
                addUpdateListener { phase = it.animatedValue as Float; invalidate() }
                start()
            }
        }
    }
    /**
     * Cancelling stops the infinite repeat. A later attach builds a fresh animator.
     */
    override fun onDetachedFromWindow() { anim?.cancel(); anim = null; super.onDetachedFromWindow() }

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // With w = 0, step and cell would be 0, and the draw loops below would never advance.
        if (w <= 0f || h <= 0f) return
        cv.drawColor(theme.bg)
        when (theme.backdrop) {
            Backdrop.WAVES -> {
                // ocean: gentle pale wave bands near the bottom
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f
                paint.color = Color.argb(34, 31, 78, 156)
                // For w = 800, step is 100: rows start at 62% of the height, sit 90 px apart, and
                // tile 200 px arcs from x = -100 so both edges are covered.
                val step = w / 8f
                var y = h * 0.62f
                while (y < h + step) {
                    var x = -step
                    while (x < w + step) {
                        // Start 180 with sweep 180 strokes only the upper half of each oval; the
                        // second arc is inset by 0.35 step.
                        cv.drawArc(x, y, x + step * 2, y + step * 2, 180f, 180f, false, paint)
                        cv.drawArc(x + step * 0.35f, y + step * 0.35f, x + step * 1.65f, y + step * 1.65f, 180f, 180f, false, paint)
                        x += step * 2
                    }
                    y += step * 0.9f
                }
                paint.style = Paint.Style.FILL
            }
            Backdrop.LATTICE -> {
                paint.shader = RadialGradient(w * 0.5f, h * 0.05f, h * 0.7f,
                    intArrayOf(Color.parseColor("#5A1A0A"), theme.bg), null, Shader.TileMode.CLAMP)
                cv.drawRect(0f, 0f, w, h, paint); paint.shader = null
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f; paint.color = Color.argb(26, 244, 197, 66)
                // There are six columns. Each cell gets a square inset 15% on every side, split by
                // a vertical center line.
                val cell = w / 6f
                var y = 0f
                while (y < h) { var x = 0f
                    while (x < w) { cv.drawRect(x + cell * 0.15f, y + cell * 0.15f, x + cell * 0.85f, y + cell * 0.85f, paint)
                        cv.drawLine(x + cell / 2, y + cell * 0.15f, x + cell / 2, y + cell * 0.85f, paint); x += cell }
                    y += cell }
                paint.style = Paint.Style.FILL; paint.color = Color.argb(40, 180, 35, 24)
                cv.drawCircle(w * 0.86f, h * 0.90f, w * 0.22f, paint)
            }
            Backdrop.STARS -> {
                paint.shader = LinearGradient(0f, 0f, 0f, h,
                    intArrayOf(Color.parseColor("#0B1640"), theme.bg, Color.parseColor("#120A2A")), null, Shader.TileMode.CLAMP)
                cv.drawRect(0f, 0f, w, h, paint); paint.shader = null
                paint.style = Paint.Style.FILL
                for (s in stars) {
                    // sin gives 0.45 ± 0.55, which is -0.1 to 1.0, clamped to 0.1–1. phase*2 makes
                    // each star twinkle twice per animator cycle.
                    val a = (0.45f + 0.55f * sin(phase * 2 + s.off)).coerceIn(0.1f, 1f)
                    paint.color = Color.argb((a * 230).toInt(), 230, 236, 255)
                    // Drift is phase*6*r px: when r = 2 and phase is near 6.28, that is about 75
                    // px, wrapped by % h. Stars snap back when phase restarts at 0.
                    cv.drawCircle(s.x * w, (s.y * h + phase * 6 * s.r) % h, s.r, paint)
                }
                // faint orbit rings
                paint.color = Color.argb(30, 232, 194, 122); paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f
                cv.drawCircle(w * 0.85f, h * 0.12f, w * 0.28f, paint)
                cv.drawCircle(w * 0.85f, h * 0.12f, w * 0.18f, paint)
                paint.style = Paint.Style.FILL
            }
            else -> {}
        }
    }
}
