/*
 * The pure rules under Clock In and the report form: site geofences (circle and polygon, with the
 * fix accuracy), the session time maths and duration text, the motion state from successive fixes,
 * and the report validation limits.
 */
package com.velsania.smltrack.vps

import com.velsania.smltrack.vps.AttendanceRules.Point
import com.velsania.smltrack.vps.GeofenceChecker.Zone
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VpsRulesTest {
    private val center = Point(-6.2, 106.8)
    private fun north(meters: Double) = Point(center.lat + meters / 111_195.0, center.lng)
    private val circle = Zone(false, center.lat, center.lng, 100.0, emptyList())
    // About 200 m a side around the center.
    private val square = Zone(true, 0.0, 0.0, 0.0, listOf(
        Point(-6.2009, 106.7991), Point(-6.2009, 106.8009), Point(-6.1991, 106.8009), Point(-6.1991, 106.7991)))

    @Test
    fun geofenceCircleAndPolygon() {
        assertTrue(GeofenceChecker.isInsideAnyZone(listOf(circle), north(50.0), 10.0))
        // 95 m plus 10 m accuracy reaches past the 100 m radius.
        assertFalse(GeofenceChecker.isInsideAnyZone(listOf(circle), north(95.0), 10.0))
        assertFalse(GeofenceChecker.isInsideAnyZone(listOf(circle), north(150.0), 10.0))
        assertTrue(GeofenceChecker.isInsideAnyZone(listOf(square), center, 10.0))
        assertFalse(GeofenceChecker.isInsideAnyZone(listOf(square), north(150.0), 10.0))
        // Inside the square but 5 m from its edge: a 10 m accuracy could lie outside.
        assertFalse(GeofenceChecker.isInsideAnyZone(listOf(square), north(95.0), 10.0))
        // A fix too coarse for any zone is refused.
        assertFalse(GeofenceChecker.isInsideAnyZone(listOf(circle, square), center, 150.0))
        // Any one zone holding the fix is enough.
        assertTrue(GeofenceChecker.isInsideAnyZone(listOf(circle, square), north(80.0), 15.0))
    }

    @Test
    fun sessionTimeMathAndDurationText() {
        assertEquals(3600L, TimeMath.durationSeconds("2025-03-03T01:00:00Z", "2025-03-03T02:00:00Z"))
        assertEquals(0L, TimeMath.durationSeconds("2025-03-03T01:00:00Z", "2025-03-03T01:00:59Z"))
        assertEquals(0L, TimeMath.durationSeconds("2025-03-03T02:00:00Z", "2025-03-03T01:00:00Z"))
        assertEquals(0L, TimeMath.durationSeconds(null, "2025-03-03T01:00:00Z"))

        assertEquals(listOf("0m", "<1m", "5m", "2j", "1j 2m"),
            listOf(0L, 30L, 300L, 7200L, 3720L).map { TimeMath.formatDuration(it) })

        val zone = ZoneId.of("Asia/Jakarta")
        val day = LocalDate.of(2025, 3, 3)
        // 22:00 the day before to 02:30 WIB is clipped to the day's start.
        assertEquals(TimeMath.BarSeg(0f, 150f, "kerja"), TimeMath.toBarSegment(
            Instant.parse("2025-03-02T15:00:00Z"), Instant.parse("2025-03-02T19:30:00Z"), day, zone, "kerja"))
        // 23:00 to 01:00 WIB the next day runs to the day's end.
        assertEquals(TimeMath.BarSeg(1380f, 1440f, "kerja"), TimeMath.toBarSegment(
            Instant.parse("2025-03-03T16:00:00Z"), Instant.parse("2025-03-03T18:00:00Z"), day, zone, "kerja"))
        assertNull(TimeMath.toBarSegment(
            Instant.parse("2025-03-02T15:00:00Z"), Instant.parse("2025-03-02T17:00:00Z"), day, zone, "kerja"))
        assertEquals(825.5f, TimeMath.minutesIfOnDate(Instant.parse("2025-03-03T06:45:30Z"), day, zone))
        assertNull(TimeMath.minutesIfOnDate(Instant.parse("2025-03-03T17:00:00Z"), day, zone))
    }

    @Test
    fun motionIsMeasuredFromTheFirstUsableFix() {
        val tracker = MotionDetector.MotionTracker()
        fun fix(second: Long, meters: Double, accuracy: Double) =
            MotionDetector.Fix(second * 1000, north(meters).lat, center.lng, accuracy)
        // A coarse first fix (80 m) is no baseline; the next fix at the same spot is.
        tracker.update(fix(0, 0.0, 80.0))
        tracker.update(fix(30, 0.0, 10.0))
        // 300 m in 30 s from there is movement.
        assertEquals(MotionDetector.MotionState.MOVING, tracker.update(fix(60, 300.0, 10.0)).state)
    }

    @Test
    fun reportValidationLimits() {
        val today = LocalDate.of(2025, 3, 3)
        assertEquals("Tulis deskripsi laporan dulu.", ReportValidator.validateReport("   ", today, today))
        assertNull(ReportValidator.validateReport("a".repeat(20_000), today, today))
        assertEquals("Deskripsi maksimal 20.000 karakter. Sekarang 20001.",
            ReportValidator.validateReport("a".repeat(20_001), today, today))
        assertNull(ReportValidator.validateReport("Cek pompa", today.minusDays(1), today))
        val dateText = "Tanggal laporan hanya boleh hari ini atau kemarin."
        assertEquals(dateText, ReportValidator.validateReport("Cek pompa", today.minusDays(2), today))
        assertEquals(dateText, ReportValidator.validateReport("Cek pompa", today.plusDays(1), today))
        assertEquals(dateText, ReportValidator.validateReport("Cek pompa", null, today))

        assertNull(ReportValidator.limitMessage("image", 29))
        assertEquals("Maksimal 30 gambar per laporan.", ReportValidator.limitMessage("image", 30))
        assertNull(ReportValidator.limitMessage("document", 9))
        assertEquals("Maksimal 10 dokumen per laporan.", ReportValidator.limitMessage("document", 10))
        assertNull(ReportValidator.lengthMessage("a".repeat(17_999)))
        assertEquals("Sisa 500 karakter", ReportValidator.lengthMessage("a".repeat(19_500)))
        assertEquals("Kelebihan 100 karakter", ReportValidator.lengthMessage("a".repeat(20_100)))
        assertEquals("pdf", ReportValidator.checkExtension("Laporan.PDF"))
        assertNull(ReportValidator.checkExtension("foto.exe"))
    }
}
