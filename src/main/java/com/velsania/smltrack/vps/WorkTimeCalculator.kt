/*
 * Computes per-day work-time figures for a daily bar: how many seconds of a range an office
 * deduction covers, an active ratio, hourly bar pieces, and a colour scaled by that ratio.
 * overlapSeconds is defined through remainingSeconds, so both clamp the deduction the same way.
 * buildPieces clips one work segment to each hour that has active seconds. colorForRatio turns a
 * ratio into an opaque ARGB int for drawing those pieces.
 */
package com.velsania.smltrack.vps

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Example of the clamping: range 3600 with kantor 5000 clamps to 3600, leaving 0 remaining and an
 * overlap of 3600; a negative kantor clamps to 0, so the overlap is 0.
 */
internal object WorkTimeCalculator {
    /** Satu bagian horizontal di bar: dari [fromMin] sampai [toMin] menit sejak tengah malam. */
    data class Piece(val fromMin: Float, val toMin: Float, val hour: Int)

    /** Bagian [secondsInRange] yang tertutup [kantorSeconds]; dipakai untuk menghitung kurangDetik. */
    fun overlapSeconds(secondsInRange: Long, kantorSeconds: Long): Long =
        secondsInRange - remainingSeconds(secondsInRange, kantorSeconds)

    /** Rasio [active] terhadap [secondsInRange]; 1.0 kalau durasinya kosong. */
    fun ratio(active: Long, secondsInRange: Long): Double =
        if (secondsInRange <= 0L) 1.0 else active.toDouble() / secondsInRange

    /** Sisa [secondsInRange] setelah dipotong [kantorSeconds], minimal 0. */
    fun remainingSeconds(secondsInRange: Long, kantorSeconds: Long): Long =
        (secondsInRange - kantorSeconds.coerceAtMost(secondsInRange).coerceAtLeast(0L)).coerceAtLeast(0L)

    /**
     * Potong range kerja awal-akhir jadi potongan per jam,
     * hanya untuk jam yang punya detik aktif.
     */
    fun buildPieces(
        start: Instant,
        end: Instant,
        date: LocalDate,
        zone: ZoneId,
        activeSecondsPerHour: List<Long>,
    ): List<Piece> {
        // With no usable segment for this date there are no pieces at all.
        val seg = TimeMath.toBarSegment(start, end, date, zone, "kerja") ?: return emptyList()
        return (0 until 24).mapNotNull { h ->
            val active = activeSecondsPerHour.getOrElse(h) { 0L } > 0
            if (!active) return@mapNotNull null
            // Example: a segment from 510 to 615 gives hour 8 the piece 510..540 and hour 10 the
            // piece 600..615.
            val from = max(seg.fromMin, h * 60f)
            val to = min(seg.toMin, (h + 1) * 60f)
            // Hours outside the segment end up with to <= from and are dropped.
            if (to > from) Piece(from, to, h) else null
        }
    }

    // Nama site dianggap kantor kalau mengandung "kantor" (tanpa membedakan huruf besar/kecil).
    fun isKantor(name: String?): Boolean = name != null && name.contains("kantor", ignoreCase = true)

    // Interpolasi linear RGB antara biru muda (191,217,250) dan biru pekat (26,86,196)
    // sesuai rasio yang dibatasi ke 0..1.
    fun colorForRatio(ratio: Double): Int {
        val t = ratio.coerceIn(0.0, 1.0)
        val low = intArrayOf(191, 217, 250)
        val high = intArrayOf(26, 86, 196)
        val rgb =
            IntArray(3) { channel ->
                (low[channel] + ((high[channel] - low[channel]) * t)).roundToInt()
            }
        // Alpha 0xFF goes in the top byte and the channels are packed as ARGB; at ratio 0.5 red is
        // 191 - 82.5 = 108.5, which rounds to 109.
        return (0xFF shl 24) or (rgb[0] shl 16) or (rgb[1] shl 8) or rgb[2]
    }
}
