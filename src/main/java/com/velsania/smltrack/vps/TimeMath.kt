/*
 * Stateless time helpers that turn instants into minute-of-day positions on the same 0–1440 scale
 * TimelineBarView.Segment uses, and that compute and format session durations and status text.
 * toBarSegment and minutesIfOnDate both convert through minutesOfDay in the caller's zone, so
 * results depend on the ZoneId passed in.
 */
package com.velsania.smltrack.vps

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

object TimeMath {

    /**
     * Seconds are kept as a fraction; 13:45:30 gives 825.5.
     */
    private fun minutesOfDay(v: ZonedDateTime): Float =
        v.hour * 60f + v.minute + v.second / 60f

    data class BarSeg(val fromMin: Float, val toMin: Float, val key: String)

    /**
     * Segmen bar 24 jam untuk rentang [start]–[end], dipotong ke batas hari [date].
     * Null kalau rentang kosong atau seluruhnya di luar [date].
     */
    fun toBarSegment(
        start: Instant,
        end: Instant,
        date: LocalDate,
        zone: ZoneId,
        key: String
    ): BarSeg? {
        val startAt = start.atZone(zone)
        val endAt = end.atZone(zone)
        if (!endAt.isAfter(startAt)) return null
        /**
         * Rejects ranges that end before the date or start after it, so only overlapping ranges
         * continue.
         */
        if (endAt.toLocalDate().isBefore(date) || startAt.toLocalDate().isAfter(date)) return null
        /**
         * A range from 22:00 the previous day to 02:30 on the date is clipped to s = 0, e = 150.
         */
        val s = if (startAt.toLocalDate().isBefore(date)) 0f else minutesOfDay(startAt)
        val e = if (endAt.toLocalDate().isAfter(date)) 1440f else minutesOfDay(endAt)
        /**
         * A range ending exactly at 00:00 of the date gets s = 0 and e = 0 and returns null here.
         */
        if (e <= s) return null
        return BarSeg(s, e, key)
    }

    /** Durasi sesi dalam detik; 0 kalau waktu tak bisa di-parse atau kurang dari semenit. */
    fun durationSeconds(checkIn: String?, checkOut: String?): Long {
        // A null or malformed string makes Instant.parse throw inside runCatching, which becomes
        // 0.
        val a = runCatching { Instant.parse(checkIn) }.getOrNull() ?: return 0
        val b = runCatching { Instant.parse(checkOut) }.getOrNull() ?: return 0
        val d = Duration.between(a, b).seconds
        // Negative durations (checkout before check-in) also fall under 60 and return 0.
        return if (d < 60) 0L else d
    }

    /** Menit-dalam-hari untuk [now] di [zone], atau null kalau beda tanggal. */
    fun minutesIfOnDate(now: Instant, date: LocalDate, zone: ZoneId): Float? {
        val z = now.atZone(zone)
        return if (z.toLocalDate() == date) minutesOfDay(z) else null
    }

    /** Format ringkas: jam (j) dan menit (m). */
    fun formatDuration(seconds: Long): String {
        // 3720 seconds gives h = 1, m = 2, so "1j 2m"; 7200 gives "2j".
        if (seconds <= 0) return "0m"
        if (seconds < 60) return "<1m"
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        return when {
            h == 0L -> "${m}m"
            m == 0L -> "${h}j"
            else -> "${h}j ${m}m"
        }
    }

    /**
     * True kalau [automaticCheckout] atau [correctionPending]; selain itu true hanya kalau sesi
     * aktif sudah lebih dari 12 jam sejak [checkInUtc].
     */
    fun isStale(
        active: Boolean,
        checkInUtc: Instant?,
        now: Instant,
        automaticCheckout: Boolean,
        correctionPending: Boolean
    ): Boolean {
        // With neither an automatic checkout nor a pending correction, the result is true only for
        // an active session with a known check-in more than 43200 seconds ago; a null check-in
        // gives false.
        if (!correctionPending && !automaticCheckout) {
            return active && checkInUtc != null && Duration.between(checkInUtc, now).seconds > 12 * 3600L
        }
        return true
    }

    /** True kalau [open] atau durasi minimal 60. */
    fun isLongEnough(durationSeconds: Long, open: Boolean): Boolean =
        open || durationSeconds >= 60L

    /** Teks status: terakhir terlihat kalau tidak aktif, selain itu lokasi sekarang (atau di luar
     * lokasi) dengan jam [hhmm]. */
    fun statusText(active: Boolean, hhmm: String, siteLabel: String?): String =
        if (!active) "Terakhir terlihat $hhmm, menunggu sinyal baru"
        else if (siteLabel != null) "Sekarang di $siteLabel · $hhmm"
        else "Sekarang di luar lokasi · $hhmm"
}
