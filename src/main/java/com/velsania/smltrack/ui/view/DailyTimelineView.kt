/*
 * Draws a 24-hour horizontal bar in which colored segments, given as minutes from midnight, fill
 * spans in proportion to their length. setSegments cleans and merges the input once and stores it.
 * onDraw then maps the stored minutes to x positions across the padded width. Ticks mark
 * quarter-day points, and an optional triangle marks the current local time, redrawn every minute
 * while it is enabled.
 */
package com.velsania.smltrack.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min

class DailyTimelineView constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Minutes count from midnight; setSegments discards any whose end is not after its start and
     * clamps the rest to 0..1440.
     */
    data class Segment(
        val startMinute: Int,
        val endMinute: Int,
        val color: Int
    )

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(232, 237, 245)
    }
    private val segmentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(100, 116, 139)
        strokeWidth = resources.displayMetrics.density
    }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(249, 115, 22)
    }
    private var segments: List<Segment> = emptyList()
    private val cornerRadius = 6f * resources.displayMetrics.density

    /**
     * Turning this on also starts the once-a-minute redraw chain in onDraw.
     */
    var showCurrentTimeMarker: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    fun setSegments(items: List<Segment>) {
        // Drop empty segments, clamp to one day, sort, then merge touching segments of the same color
        segments = items.filter { it.endMinute > it.startMinute }
            .map {
                it.copy(
                    startMinute = it.startMinute.coerceIn(0, MINUTES_PER_DAY),
                    endMinute = it.endMinute.coerceIn(0, MINUTES_PER_DAY)
                )
            }
            .sortedWith(compareBy { it.startMinute })
            .fold(mutableListOf<Segment>()) { merged, segment ->
                val previous = merged.lastOrNull()
                // Because the list is sorted by start, only the last kept segment needs checking.
                // Red 60–120 followed by red 121–180 becomes 60–180, while a start at 123 stays
                // separate. maxOf stops a segment nested inside a longer one from shortening it.
                if (previous != null && previous.color == segment.color && segment.startMinute <= previous.endMinute + 2) {
                    merged[merged.lastIndex] = previous.copy(
                        endMinute = maxOf(previous.endMinute, segment.endMinute)
                    )
                } else {
                    merged += segment
                }
                merged
            }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        if (right <= left || bottom <= top) return

        // The bar is at most 9dp tall and sits on the bottom edge; a shorter view uses its whole
        // content height.
        val barTop = bottom - minOf(bottom - top, 9f * density)
        val barRect = RectF(left, barTop, right, bottom)
        canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, backgroundPaint)

        val clipPath = Path().apply {
            addRoundRect(barRect, cornerRadius, cornerRadius, Path.Direction.CW)
        }
        canvas.save()
        // Segments are drawn over the full content height, so this clip keeps them inside the
        // rounded bar. save/restore limits the clip to the segments, letting ticks and the marker
        // reach outside it.
        canvas.clipPath(clipPath)

        val width = right - left
        segments.forEach { segment ->
            val startX = left + width * (segment.startMinute / MINUTES_PER_DAY.toFloat())
            val endX = left + width * (segment.endMinute / MINUTES_PER_DAY.toFloat())
            segmentPaint.color = segment.color
            canvas.drawRect(max(left, startX), top, min(right, endX), bottom, segmentPaint)
        }
        canvas.restore()

        TICK_MINUTES.forEach { minute ->
            val x = left + width * (minute / MINUTES_PER_DAY.toFloat())
            // Ticks at hours 6, 12 and 18 overhang the bar by one dp above and below.
            canvas.drawLine(x, barTop - density, x, bottom + density, tickPaint)
        }

        if (showCurrentTimeMarker) {
            val calendar = Calendar.getInstance()
            val minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
            val x = left + width * (minutes / MINUTES_PER_DAY.toFloat())
            val half = 7f * density
            val markerTop = max(top, barTop - 11f * density)
            // A downward triangle 14dp wide whose tip sits one dp above the bar; its top is kept
            // no higher than the top padding.
            val marker = Path().apply {
                moveTo(x - half, markerTop)
                lineTo(x + half, markerTop)
                lineTo(x, barTop - density)
                close()
            }
            canvas.drawPath(marker, markerPaint)
            // Each draw with the marker on schedules another a minute later, so the marker follows
            // the clock until it is switched off.
            postInvalidateDelayed(60_000L)
        }
    }

    companion object {
        private const val MINUTES_PER_DAY = 1440
        private val TICK_MINUTES = intArrayOf(360, 720, 1080)
    }
}
