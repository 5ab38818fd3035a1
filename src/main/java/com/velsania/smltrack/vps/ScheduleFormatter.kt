/*
 * Builds Indonesian display text for the user's work schedule from the JSON of
 * /v1/schedule-rules/mine. fetchMySchedule returns its data object, or null on failure.
 * describeToday and describeUpcoming turn that object into summaries, using the day, time and
 * end-date formatters below.
 */
package com.velsania.smltrack.vps

import com.velsania.aplikasi.vps.VpsApi
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONObject

object ScheduleFormatter {

    /**
     * Index 0 is Sunday, matching the day numbers in the schedule's days array.
     */
    private val dayNames: List<String> = listOf("Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")

    fun getSchedule(mine: JSONObject?): JSONObject? {
        if (mine == null) return null
        return mine.optJSONObject("schedule")
    }

    fun formatDays(schedule: JSONObject): String {
        val days = schedule.optJSONArray("days") ?: return ""
        val parts = (0 until days.length()).map { i ->
            val day = days.optInt(i)
            // Out-of-range numbers show as "—": [1, 3, 9] gives "Senin, Rabu, —".
            if (day in 0..dayNames.lastIndex) dayNames[day] else "—"
        }
        return parts.joinToString(", ")
    }

    fun formatTimeRange(schedule: JSONObject): String {
        // Missing start or end read as empty text, so the range can come out as just "–".
        val start = formatTimeText(schedule.optString("start"))
        val end = formatTimeText(schedule.optString("end"))
        // "08:00" and "17:00" give "08.00–17.00".
        return "$start–$end"
    }

    suspend fun fetchMySchedule(api: VpsApi): JSONObject? {
        return try {
            val response = api.get("/v1/schedule-rules/mine")
            response.optJSONObject("data")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    fun describeToday(mine: JSONObject?): String? {
        val schedule = getSchedule(mine) ?: return null
        // mine cannot be null here because getSchedule returned a schedule; a missing workDay flag
        // reads as false, i.e. a day off.
        val workDay = if (mine != null) mine.optBoolean("workDay") else true
        val prefix = if (schedule.optBoolean("special")) "Jadwal khusus Anda" else "Jadwal Anda"
        // Three lines: schedule name, then hours, days and an optional end date, then whether
        // today is a workday.
        return "$prefix: ${schedule.optString("name")}\n" +
                "${formatTimeRange(schedule)} WIB · ${formatDays(schedule)}${formatEndDate(schedule)}\n" +
                if (workDay) "Hari ini hari kerja." else "Hari ini libur."
    }

    fun formatEndDate(schedule: JSONObject): String {
        // optString can return the text "null" for a JSON null, so it is treated like a blank; an
        // unparsable date also gives no suffix.
        val endDate = schedule.optString("endDate").takeUnless { it.isBlank() || it == "null" } ?: return ""
        return runCatching {
            " · sampai ${LocalDate.parse(endDate).format(DateTimeFormatter.ofPattern("d MMM yyyy", indonesianLocale))}"
        }.getOrDefault("")
    }

    fun describeUpcoming(mine: JSONObject?): String? {
        // Only the first upcoming change is described; an absent or empty list gives null.
        val next = mine?.optJSONArray("upcoming")?.optJSONObject(0) ?: return null
        val schedule = next.optJSONObject("schedule")
        // A missing or malformed from date yields null for the whole description.
        val date = runCatching {
            LocalDate.parse(next.optString("from")).format(DateTimeFormatter.ofPattern("d MMM yyyy", indonesianLocale))
        }.getOrNull() ?: return null
        // An upcoming entry without a schedule means no work schedule from that date.
        if (schedule == null) return "Mulai $date: tidak ada jadwal kerja"
        return "Mulai $date: ${schedule.optString("name")}, ${formatTimeRange(schedule)} WIB"
    }

    private val indonesianLocale: Locale = Locale("id", "ID")

    private fun formatTimeText(value: String): String = value.replace(':', '.')
}
