/*
 * Draws a fixed-size dot whose shape and colour depend on a Recency value, and adds a looping
 * pulse for LIVE. onDraw reads the shared paint and the animation progress. onAttachedToWindow and
 * onVisibilityAggregated start a ValueAnimator that updates progress and invalidates the view.
 * Detaching or becoming hidden cancels the animator. Whether the pulse may run at all is decided
 * once at construction, from the animate flag, the recency and the system animator scale.
 */
package com.velsania.smltrack.vps

import android.animation.ValueAnimator
import com.velsania.smltrack.R
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.provider.Settings
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Titik waktu-kunjungan terakhir. Tiap kelas [Recency] punya bentuk +
 * warnanya sendiri, dengan pulse halus hanya untuk LIVE.
 */
class RecencyDotView @JvmOverloads constructor(
    context: Context,
    private val recency: Recency,
    // false -> pulse LIVE dimatikan
    private val animate: Boolean = true,
    // skala ukuran dot
    private val scale: Float = 1f,
) : View(context) {
    /**
     * All sizes below are multiplied by this value, so scale=2 doubles the dot, the rings and the
     * measured size.
     */
    private val dp = context.resources.displayMetrics.density * scale

    private val liveColor = context.getColor(R.color.vp_live_web)
    private val midColor = context.getColor(R.color.vp_light_green_100)
    private val oldStroke = 0xFF8A9AA3.toInt()
    private val haloSurface = context.getColor(R.color.vp_surface)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var progress = 0f
    /**
     * This is non-null only while a pulse is running, and startAnimation relies on that to avoid
     * starting a second animator.
     */
    private var animator: ValueAnimator? = null

    // pulse hanya untuk LIVE, bila diizinkan dan animasi sistem aktif
    private val animated: Boolean =
        animate && recency == Recency.LIVE && isAnimationEnabled(context)

    init {
        // dot dekoratif, disembunyikan dari layanan aksesibilitas
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Every plain circle comes through here, so the translucent alpha left by the LIVE and NEW
     * branches never carries over.
     */
    private fun fillPaint(color: Int) {
        paint.alpha = 255
        paint.style = Paint.Style.FILL
        paint.color = color
    }

    /**
     * The halo in the surface colour is 1.5dp wider than the dot and separates it from whatever
     * lies behind.
     */
    private fun circle(canvas: Canvas, cx: Float, cy: Float, r: Float, color: Int) {
        // halo tipis di sekeliling dot
        fillPaint(haloSurface)
        canvas.drawCircle(cx, cy, r + 1.5f * dp, paint)
        fillPaint(color)
        canvas.drawCircle(cx, cy, r, paint)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val c = 5.5f * dp

        when (recency) {
            Recency.LIVE -> {
                // pulse ring: dua fase selisih setengah periode, memudar saat membesar
                for (phase in floatArrayOf(0f, 0.5f)) {
                    // For example, progress 0.3 gives t=0.3 (alpha 105, radius 6.5dp+2.25dp) and
                    // t=0.8 (alpha 30, radius 6.5dp+6dp), so one ring is always fading out while
                    // the other grows.
                    val t = (progress + phase) % 1f
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 1.6f * dp
                    paint.color = liveColor
                    // Alpha is set after color because assigning color also overwrites the alpha.
                    paint.alpha = ((1f - t) * 150).toInt()
                    canvas.drawCircle(cx, cy, c + 1f * dp + t * 7.5f * dp, paint)
                }
                circle(canvas, cx, cy, c, liveColor)
            }
            Recency.NEW -> {
                paint.style = Paint.Style.FILL
                paint.color = liveColor
                paint.alpha = 60
                canvas.drawCircle(cx, cy, c + 3f * dp, paint)
                circle(canvas, cx, cy, c, liveColor)
            }
            Recency.MID -> circle(canvas, cx, cy, c, midColor)
            Recency.OLD -> {
                // ring kosong: tanda "belum kembali"
                fillPaint(haloSurface)
                canvas.drawCircle(cx, cy, c + 1.5f * dp, paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2f * dp
                paint.color = oldStroke
                canvas.drawCircle(cx, cy, c - 1f * dp, paint)
            }
        }
    }

    /**
     * The measure specs are ignored, and the view always asks for 28dp×28dp scaled.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // ukuran tetap 28dp agar ring pulse terluar (5.5 + 1 + 7.5 dp) tidak terpotong
        val size = (28f * dp).toInt()
        setMeasuredDimension(size, size)
    }

    // animasi berhenti selama view tidak terlihat
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) startAnimation() else stopAnimation()
    }

    private fun startAnimation() {
        // Both onAttachedToWindow and a visibility change can call this, and the null check keeps
        // it to a single animator. Requiring attachment stops a hidden-but-unattached view from
        // animating.
        if (animated && animator == null && isAttachedToWindow) {
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 1700
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener {
                    progress = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }
    }

    private fun stopAnimation() {
        animator?.cancel()
        animator = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        stopAnimation()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * A duration scale of 0 means animations are turned off. A missing setting defaults to 1,
         * and any exception counts as enabled.
         */
        fun isAnimationEnabled(context: Context): Boolean =
            try {
                Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
            } catch (_: Throwable) {
                true
            }
    }
}
