/*
 * Turns a horizontal drag into a start or stop action: touches move a knob along a pill-shaped
 * track, and releasing far enough right fires onSwipeComplete. progress is the shared state;
 * onTouchEvent writes it and onDraw reads it. Both map it over the same distance, the content
 * width minus the knob diameter. setTrackingActive switches the colors and label and snaps the
 * knob back.
 */
package com.velsania.smltrack.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min

/** Slide-to-start / slide-to-stop control with an arrow knob and gradient track. */
class SwipeTrackingView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var onSwipeComplete: (() -> Unit)? = null
    private var trackingActive: Boolean = false

    /**
     * Knob position, from 0 at the left end to 1 at the right end.
     */
    private var progress = 0f
    private var dragging = false
    private val density = resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 15f * density; textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 90, 31); textSize = 28f * density; textAlign = Paint.Align.CENTER
    }

    fun setTrackingActive(active: Boolean) {
        trackingActive = active
        resetProgress()
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private fun resetProgress() { progress = 0f; invalidate() }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val heightF = height.toFloat()
        val knob = heightF / 2f
        // The knob radius is half the view height. max(1f, …) keeps the division in updateProgress
        // defined when the view is too narrow.
        val travel = max(1f, (width - paddingLeft - paddingRight) - knob * 2f)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                // Keeps a scrolling parent from taking over the gesture mid-drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                updateProgress(event.x, knob, travel)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) { updateProgress(event.x, knob, travel); return true }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    // With no padding, width 400 and height 60, travel is 340. Releasing at x =
                    // 300 gives (300 − 30) / 340 ≈ 0.79, which counts. A cancel never completes.
                    val completed = progress >= 0.78f && event.actionMasked == MotionEvent.ACTION_UP
                    // The knob snaps back before the callback runs.
                    resetProgress()
                    if (completed) onSwipeComplete?.invoke()
                    // Runs on every release that ended a drag, completed or not.
                    performClick()
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    private fun updateProgress(x: Float, knob: Float, travel: Float) {
        // Subtracting the knob radius treats the finger as the knob center.
        progress = min(1f, max(0f, (x - paddingLeft - knob) / travel))
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = height.toFloat()
        val knob = h / 2f
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        val start = if (trackingActive) Color.rgb(34, 197, 94) else Color.rgb(255, 127, 69)
        val end = if (trackingActive) Color.rgb(21, 128, 61) else Color.rgb(239, 79, 30)
        // The gradient is rebuilt on each draw across the content width.
        trackPaint.shader = LinearGradient(left, 0f, right, 0f, start, end, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(left, 0f, right, h, knob, knob, trackPaint)

        // Uses the same travel as onTouchEvent, so the drawn knob matches the finger position.
        val kx = left + knob + (right - left - knob * 2f) * progress
        canvas.drawCircle(kx, knob, knob - 6f * density, knobPaint)
        canvas.drawText(
            if (trackingActive) "● GPS AKTIF  ·  GESER UNTUK BERHENTI" else "GESER UNTUK MULAI KERJA",
            (left + right) / 2f + knob * 0.25f, knob - (labelPaint.descent() + labelPaint.ascent()) / 2f, labelPaint
        )
        val ay = knob - (arrowPaint.descent() + arrowPaint.ascent()) / 2f
        arrowPaint.color = if (trackingActive) Color.rgb(22, 163, 74) else Color.rgb(255, 90, 31)
        canvas.drawText("›", kx, ay, arrowPaint)
    }
}
