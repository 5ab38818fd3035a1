/*
 * Pure helpers for a GPS log kept as 'atMillis,lat,lng' text lines. They parse lines with range
 * checks, format fixes back with six decimals, trim the log to recent lines, select a time window
 * and thin a list evenly. parseFixLine is the single validity gate, so recentLines and
 * fixesInWindow both drop every line it rejects.
 */
package com.velsania.smltrack.vps

import java.util.Locale
import kotlin.math.abs

/**
 * Penyaringan dan format fix GPS. Murni — tanpa Android.
 */
object GpsFixFilter {

    data class GpsFix(val atMillis: Long, val lat: Double, val lng: Double)

    /**
     * Rapatkan [fixes] ke tepat [max] titik dengan seragam. Titik pertama & terakhir
     * selalu disertakan.
     */
    fun <T> decimate(fixes: List<T>, max: Int): List<T> {
        /**
         * A list already within max, or a max below 2, is returned unchanged as the same list.
         */
        if (fixes.size <= max || max < 2) return fixes
        return sampleIndices(fixes.size, max).map { fixes[it] }
    }

    /** Urai «atMillis,lat,lng»; null bila rusak ATAU koordinat jelas tak masuk akal. */
    fun parseFixLine(line: String): GpsFix? {
        val parts = line.trim().split(',')
        if (parts.size != 3) return null
        val atMillis = parts[0].toLongOrNull() ?: return null
        val lat = parts[1].toDoubleOrNull() ?: return null
        val lng = parts[2].toDoubleOrNull() ?: return null
        if (lat.isNaN() || lat.isInfinite() || lng.isNaN() || lng.isInfinite()) return null
        if (abs(lat) > 90.0 || abs(lng) > 180.0) return null
        // A position of exactly 0,0 is treated as unset and rejected.
        if (lat == 0.0 && lng == 0.0) return null
        return GpsFix(atMillis, lat, lng)
    }

    /** Format satu fix ke baris «atMillis,lat,lng» (6 desimal). */
    fun formatFix(fix: GpsFix): String =
        "${fix.atMillis},${"%.6f".format(Locale.US, fix.lat)}," +
            "${"%.6f".format(Locale.US, fix.lng)}"

    /**
     * Indeks tepat [samples] titik terdistribusi seragam pada [0, count) — titik awal
     * & akhir selalu ikut.
     */
    fun sampleIndices(count: Int, samples: Int): List<Int> {
        if (count <= samples || samples < 2) return (0 until count).toList()
        val last = count - 1
        val step = last.toDouble() / (samples - 1)
        // For example, count 10 and samples 4 give last 9, step 3 and indices 0, 3, 6, 9. Since
        // count exceeds samples, step is above 1, so the rounded indices never repeat.
        return (0 until samples).map { Math.round(it * step).toInt().coerceIn(0, last) }
    }

    /** Hanya baris valid dalam 36 jam terakhir; maksimal 4000 baris terakhir. */
    fun recentLines(lines: List<String>, nowMillis: Long): List<String> {
        val recent = lines.filter { line ->
            val fix = parseFixLine(line)
            // The age limit is 36 × 60 × 60 × 1000 = 129,600,000 ms. Future timestamps give a
            // negative age and are kept.
            fix != null && nowMillis - fix.atMillis <= 36L * 60L * 60L * 1000L
        }
        // Input order is preserved, so the 4000 lines kept are the last 4000 in the list.
        return if (recent.size > 4000) recent.subList(recent.size - 4000, recent.size) else recent
    }

    /**
     * Fix dalam [startMillis, endMillis + 2 menit], urut naik waktu.
     */
    fun fixesInWindow(lines: List<String>, startMillis: Long, endMillis: Long): List<GpsFix> =
        lines.mapNotNull { parseFixLine(it) }
            .filter { it.atMillis >= startMillis && it.atMillis <= endMillis + 120_000L }
            .sortedBy { it.atMillis }

    /** Akurasi valid: terhingga dan di antara 0 dan 60 meter. */
    fun isValidAccuracy(accuracyMeters: Double?): Boolean =
        accuracyMeters != null && !accuracyMeters.isNaN() && !accuracyMeters.isInfinite() &&
            accuracyMeters >= 0.0 && accuracyMeters <= 60.0
}
