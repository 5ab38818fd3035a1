/*
 * The schedule text on the settings screen, from a /v1/schedule-rules/mine answer, for a work day
 * and a day off.
 */
package com.velsania.smltrack.vps

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application until SmlTrackApplication is in the build.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScheduleFormatterTest {
    /**
     * Builds a /v1/schedule-rules/mine-shaped object. A null endDate is written as a JSON null and
     * any other value as a quoted string, so "2025-03-31" becomes "endDate": "2025-03-31".
     */
    private fun mine(workDay: Boolean, special: Boolean, endDate: String?) = JSONObject(
        """{"workDay": $workDay, "schedule": {"name": "Shift Pagi", "start": "08:00", "end": "16:30",
           "days": [1, 2, 3, 4, 5], "special": $special, "endDate": ${endDate?.let { "\"$it\"" } ?: "null"}}}"""
    )

    @Test
    fun workDayAndDayOff() {
        // For a regular schedule, "08:00" is printed as "08.00", days 1 to 5 become Senin to
        // Jumat, and no end date is shown.
        assertEquals(
            "Jadwal Anda: Shift Pagi\n08.00–16.30 WIB · Senin, Selasa, Rabu, Kamis, Jumat\nHari ini hari kerja.",
            ScheduleFormatter.describeToday(mine(workDay = true, special = false, endDate = null))
        )
        // special switches the heading to the special-schedule wording and adds the end date as
        // "sampai 31 Mar 2025". workDay false gives the day-off line.
        assertEquals(
            "Jadwal khusus Anda: Shift Pagi\n08.00–16.30 WIB · Senin, Selasa, Rabu, Kamis, Jumat · sampai 31 Mar 2025\nHari ini libur.",
            ScheduleFormatter.describeToday(mine(workDay = false, special = true, endDate = "2025-03-31"))
        )
        // An answer with no schedule object gives null, not a partial text.
        assertNull(ScheduleFormatter.describeToday(JSONObject("""{"workDay": true}""")))
    }
}
