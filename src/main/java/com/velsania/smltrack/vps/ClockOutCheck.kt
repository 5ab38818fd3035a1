/*
 * Refreshes the card's status, history and timeline, then reads the user's schedule to set up the
 * clock-out nudge. Status, timeline and nudge errors are swallowed except cancellation, history
 * errors propagate, and a failed schedule fetch returns early.
 */
package com.velsania.smltrack.vps

import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class ClockOutCheck(private val owner: AttendanceCard) {
    suspend operator fun invoke() {
        try {
            owner.loadCurrentStatus()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
        owner.loadHistory()
        try {
            owner.loadTimeline()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
        val schedule: JSONObject? = try {
            ScheduleFormatter.fetchMySchedule(owner.getVpsApi())
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return
        }
        try {
            val endTime = schedule?.optJSONObject("schedule")?.optString("end")
            // A null schedule counts as a work day; otherwise workDay decides, and it is false
            // when missing.
            val isWorkDay = schedule == null || schedule.optBoolean("workDay")
            ClockOutNudge.scheduleNudge(
                owner.getAppContext(),
                owner.getOpenAttendance() != null && isWorkDay,
                endTime,
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
    }
}
