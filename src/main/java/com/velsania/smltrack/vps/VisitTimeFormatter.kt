/*
 * Turns an optional ISO-8601 visit timestamp into a Recency bucket and into Indonesian display
 * text, using the same parsing and the same calendar-day arithmetic for both. Both entry points
 * measure minutes first for the within-the-hour case, and then whole calendar days in the given
 * zone.
 */
package com.velsania.smltrack.vps

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Wording & bucketing waktu kunjungan.
 *
 * Satu derivasi dipakai bareng dot dan label.
 */
object VisitTimeFormatter {

    fun recencyOf(visitAt: String?, now: Instant, zone: ZoneId): Recency {
        val visit = parseVisit(visitAt) ?: return Recency.OLD
        // A visit later than now gives negative minutes, which also counts as LIVE.
        if (Duration.between(visit, now).toMinutes() <= 60) return Recency.LIVE
        // Days are counted between calendar dates, not 24-hour spans. For example, 22:00 yesterday
        // to 01:00 today is 180 minutes but still 1 day, so the result is NEW.
        val daysAgo = daysBetween(visit, now, zone)
        return when {
            daysAgo <= 4 -> Recency.NEW // hari ini .. empat hari lalu
            daysAgo <= 10 -> Recency.MID // lima..sepuluh hari lalu
            else -> Recency.OLD // >=11 hari / tanpa kunjungan
        }
    }

    fun label(recency: Recency): String = when (recency) {
        Recency.LIVE -> "Baru saja"
        Recency.NEW -> "Terkini"
        Recency.MID -> "Agak lama"
        Recency.OLD -> "Lama"
    }

    private val WEEKDAYS = arrayOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu")

    fun lastVisitLabel(visitAt: String?, now: Instant, zone: ZoneId): String {
        val visit = parseVisit(visitAt) ?: return "Belum ada kunjungan"
        val minutesAgo = Duration.between(visit, now).toMinutes()
        // For example, 1 minute gives "baru saja", while 45 minutes gives "45 menit lalu".
        if (minutesAgo <= 60) {
            return "Kunjungan terakhir: ${
                if (minutesAgo < 2) "baru saja" else "$minutesAgo menit lalu"
            }"
        }
        val daysAgo = daysBetween(visit, now, zone)
        val v = visit.atZone(zone)
        val day = when {
            daysAgo <= 0 -> "Hari ini, ${v.format(DateTimeFormatter.ofPattern("HH:mm"))}"
            daysAgo == 1L -> "Kemarin"
            // dayOfWeek.value runs from Monday=1, which matches WEEKDAYS starting at Senin.
            daysAgo < 7 -> "${WEEKDAYS[v.dayOfWeek.value - 1]} · $daysAgo hari lalu"
            else -> v.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale("id", "ID")))
        }
        return "Kunjungan terakhir: $day"
    }

    fun daysBetween(visit: Instant, now: Instant, zone: ZoneId): Long =
        (now.atZone(zone).toLocalDate().toEpochDay() - visit.atZone(zone).toLocalDate().toEpochDay())

    /**
     * Null, blank or unparseable text all return null, which callers treat as no visit.
     */
    fun parseVisit(visitAt: String?): Instant? =
        visitAt?.takeIf { it.isNotBlank() }?.let {
            runCatching { Instant.parse(it) }.getOrNull()
        }
}
