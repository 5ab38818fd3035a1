/*
 * PhoneDailyRecapCalculator's rules over one morning of points: dwell inside a field area, a point
 * named for a project outside its area, driving by covered distance, gaps too long or too short.
 */
package com.velsania.smltrack.util

import com.velsania.smltrack.data.TraceLogEntity
import com.velsania.smltrack.util.PhoneDailyRecapCalculator.Segment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneDailyRecapCalculatorTest {
    private fun at(time: String, lat: Double, project: String? = null) = TraceLogEntity(
        latitude = lat, longitude = 106.8, accuracy = 10f, altitude = 0.0, heading = 0f, speed = 0f,
        timestamp = "2024-05-02T${time}Z", deviceId = "D", pointId = time,
        projectId = project, projectName = project?.let { "Site $it" }
    )

    @Test
    fun splitsADayIntoFieldDrivingAndUnknownMinutes() {
        val result = PhoneDailyRecapCalculator.calculate(
            listOf(
                at("01:00:00", -6.2, "A"),   // 08:00 Jakarta
                at("01:10:00", -6.2, "A"),   // 10 min inside A: field (dwell allows up to 30 min)
                at("01:11:00", -6.2),        // leaves A from a named point: unknown
                at("01:12:00", -6.2135),     // 1.5 km in a minute: driving
                at("01:13:00", -6.2135),     // standing still: unknown
                at("01:20:00", -6.2135),     // 7 min gap outside an area: dropped
                at("01:20:02", -6.2135),     // under 5 s: dropped
            )
        )
        assertEquals(listOf(10L, 1L, 2L), listOf(result.fieldMinutes, result.drivingMinutes, result.unknownMinutes))
        assertEquals(mapOf("Site A" to 10L), result.projectMinutes)
        assertTrue(result.distanceMeters in 1450.0..1550.0)
        assertEquals(
            listOf(Segment(480, 490, "field"), Segment(490, 491, "unknown"), Segment(491, 492, "driving"), Segment(492, 493, "unknown")),
            result.segments
        )
    }
}
