/*
 * Draws a 24-hour horizontal track, clips coloured segments to its rounded shape, and adds
 * quarter-day dividers, an optional "now" marker and hour labels underneath. Each Segment's start
 * and end minutes (0–1440) map linearly onto the view width. setSegments replaces the data and
 * invalidates, so onDraw repaints from the stored state. onMeasure takes the full offered width
 * and a fixed height of bar plus label room. Paints, the path and the rect are built once and
 * reused on every draw.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.TypedValue
import android.view.View
import kotlin.math.max
import res.ColorRes

/**
 * Bar garis waktu 24 jam dengan segmen berwarna dan garis "sekarang" opsional. Di bawah bar
 * ada label jam: 00, 06, 12, 18, 24.
 */
class TimelineBarView(context: Context) : View(context) {

    /**
     * start and end are minutes of the day; on a 720px-wide view, start 360 and end 540 cover x =
     * 180 to 270.
     */
    class Segment(val start: Float, val end: Float, val color: Int)

    private var segments: List<Segment> = emptyList()
    /**
     * Null hides the now marker entirely.
     */
    private var nowMinute: Float? = null

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = -0x171216 }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dividerPaint = Paint().apply { color = -0x1 } // white
    private val nowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = -0xebdfe5 }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ViewFactory.resolveColor(context, ColorRes.labelColor)
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            11f, resources.displayMetrics
        )
        typeface = ViewFactory.createTypeface(context, 500)
    }
    private val barHeight = ViewFactory.dpToPx(context, 10).toFloat()
    private val clipPath = Path()
    private val barRect = RectF()

    fun setSegments(segments: List<Segment>, nowMinute: Float?) {
        this.segments = segments
        this.nowMinute = nowMinute
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val r = barHeight / 2f

        // Track
        barRect.set(0f, 0f, w, barHeight)
        canvas.drawRoundRect(barRect, r, r, bgPaint)

        // Segmen dalam area bulat
        canvas.save()
        // The path is reused between draws, so without reset each frame would add another rounded
        // rect to it.
        clipPath.reset()
        clipPath.addRoundRect(barRect, r, r, Path.Direction.CW)
        // Clipping lets segments be drawn as plain rects while the bar ends still show as rounded.
        canvas.clipPath(clipPath)
        val minSeg = ViewFactory.dpToPx(context, 2).toFloat() // durasi hampir nol tetap tampil minimal titik
        for (s in segments) {
            barPaint.color = s.color
            val l = (s.start / 1440f) * w
            // Every segment is at least minSeg wide; start = end = 600 on 720px gives l = 300 and
            // rr = 300 + minSeg, and an end before its start also yields minSeg.
            val rr = max((s.end / 1440f) * w, l + minSeg)
            canvas.drawRect(l, 0f, rr, barHeight, barPaint)
        }
        // Garis pemisah 06/12/18
        val divW = max(1f, resources.displayMetrics.density * 0.75f)
        // Dividers are drawn after the segments and inside the clip, so they cut across any
        // segment at 06, 12 and 18.
        for (f in listOf(0.25f, 0.5f, 0.75f)) {
            val x = f * w
            canvas.drawRect(x - divW / 2f, 0f, x + divW / 2f, barHeight, dividerPaint)
        }
        // The clip must be removed here, or the labels below the bar would fall outside it and not
        // appear.
        canvas.restore()

        // Garis sekarang
        val now = nowMinute
        if (now != null) {
            // The marker centre is kept at least 1px from each edge, so now = 0 draws at x = 1
            // rather than half off the view.
            val x = (now / 1440f * w).coerceIn(1f, w - 1f)
            val sw = ViewFactory.dpToPx(context, 1).toFloat()
            // barRect is free to reuse because the track and clip no longer need it.
            barRect.set(x - sw, 0f, x + sw, barHeight)
            canvas.drawRoundRect(barRect, sw, sw, nowPaint)
        }

        // Label jam di bawah bar
        val labelY = barHeight + ViewFactory.dpToPx(context, 3) + ViewFactory.dpToPx(context, 11)
        // 00 is left-aligned and 24 right-aligned so neither runs past the view edges, while 06,
        // 12 and 18 are centred on their dividers.
        canvas.drawText("00", 0f, labelY, labelPaint)
        for ((f, txt) in listOf(0.25f to "06", 0.5f to "12", 0.75f to "18")) {
            canvas.drawText(txt, f * w - labelPaint.measureText(txt) / 2f, labelY, labelPaint)
        }
        canvas.drawText("24", w - labelPaint.measureText("24"), labelY, labelPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The labels' baseline sits at bar + 3dp + 11dp, and the extra 3dp of height beyond it
        // leaves room below the baseline.
        val h = (barHeight + ViewFactory.dpToPx(context, 3) + ViewFactory.dpToPx(context, 14)).toInt()
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h)
    }
}
