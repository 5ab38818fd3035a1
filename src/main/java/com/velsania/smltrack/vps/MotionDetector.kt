/*
 * Classifies device motion as STILL or MOVING from successive location fixes and supplies sampling
 * timings for each state. isJump decides whether two fixes show real movement, using a haversine
 * distance. MotionTracker feeds each fix through it, keeping the last usable fix and a count of
 * non-moving checks across calls, and reset returns it to its initial state. The interval and
 * window helpers only read a state and timestamps.
 */
package com.velsania.smltrack.vps

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

internal object MotionDetector {
    enum class MotionState { STILL, MOVING }

    // Satu fix lokasi: waktu, koordinat, dan akurasi dalam meter.
    data class Fix(val atMillis: Long, val latitude: Double, val longitude: Double, val accuracyM: Double)

    // Hasil update: state terbaru + apakah baru berubah.
    data class Result(val state: MotionState, val changed: Boolean)

    // Jarak haversine dalam meter.
    fun distanceMeters(
        a: Fix,
        b: Fix,
    ): Double {
        /**
         * Mean Earth radius in metres for the haversine formula.
         */
        val r = 6_371_000.0
        val latDelta = Math.toRadians(b.latitude - a.latitude)
        val lonDelta = Math.toRadians(b.longitude - a.longitude)
        val h =
            sin(latDelta / 2) * sin(latDelta / 2) +
                cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) *
                sin(lonDelta / 2) * sin(lonDelta / 2)
        /**
         * min keeps rounding error above 1 from leaving asin's domain.
         */
        return 2 * r * asin(min(1.0, sqrt(h)))
    }

    // null = data tak dipakai (<5 dtk / akurasi lebih dari 50 m).
    fun isJump(
        prev: Fix,
        cur: Fix,
    ): Boolean? {
        if (prev.accuracyM > 50 || cur.accuracyM > 50) return null
        val durationMs = cur.atMillis - prev.atMillis
        if (durationMs < 5000) return null
        val moved = distanceMeters(prev, cur)
        val seconds = durationMs / 1000.0
        // Example: a 15 s gap with accuracies 10 and 20 gives max(8, 0.5*20=10, 15) = 15 m, and 15
        // m in 15 s also meets the 1 m/s speed test.
        val threshold = max(max(8.0, min(1.0, durationMs / 30000.0) * 20.0), (prev.accuracyM + cur.accuracyM) / 2)
        return moved >= threshold && moved / seconds >= 1.0
    }

    // State machine STILL/MOVING: 1 sinyal gerak -> MOVING; butuh 4 cek non-gerak
    // berturut-turut buat balik STILL.
    class MotionTracker {
        var state = MotionState.STILL
            private set
        private var lastFix: Fix? = null
        private var nonMovingCount = 0

        fun update(fix: Fix): Result {
            val before = state
            // There is no comparison for the first fix, so jump is null.
            val jump = lastFix?.let { isJump(it, fix) }
            // An unusable fix never replaces lastFix, so the next fix is compared with the last
            // usable one, over a longer gap; a first fix too coarse to compare is not kept either.
            if ((lastFix == null && fix.accuracyM <= 50) || jump != null) lastFix = fix
            when (jump) {
                true -> {
                    state = MotionState.MOVING
                    nonMovingCount = 0
                }
                false ->
                    if (++nonMovingCount >= 4 && state == MotionState.MOVING) {
                        state = MotionState.STILL
                        nonMovingCount = 0
                    }
                null -> Unit
            }
            // changed is true only when this call switched the state.
            return Result(state, state != before)
        }

        fun reset() {
            state = MotionState.STILL
            nonMovingCount = 0
            lastFix = null
        }
    }

    // Interval sampling lokasi per state.
    fun sampleIntervalMs(state: MotionState): Long = if (state == MotionState.MOVING) 30_000L else 60_000L

    // Belum pernah sample atau STILL: selalu true; MOVING: true kalau sample terakhir
    // sudah >= 25 dtk lalu (atau jam mundur).
    fun isOutsideWindow(
        state: MotionState,
        lastSampleMs: Long,
        nowMillis: Long,
    ): Boolean {
        // A lastSampleMs of zero or less means no earlier sample.
        if (lastSampleMs <= 0) return true
        if (state == MotionState.STILL) return true
        val since = nowMillis - lastSampleMs
        // A negative gap means the clock went backwards, and it is treated as outside the window.
        return since < 0 || since >= 25_000L
    }

    // Batas gap antar fix per state.
    fun maxGapMs(state: MotionState): Long = if (state == MotionState.MOVING) 25_000L else 180_000L
}
