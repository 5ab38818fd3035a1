/*
 * The schedule month: the own schedule from /v1/schedule-rules/mine (today's hours and the next
 * change, through ScheduleFormatter), then every day of the current month as a CalendarFormatter
 * line: a work day with its hours on the schedule's days, a weekly day off on the others. Below,
 * a link to the company's schedule list (ScheduleListActivity).
 */
package com.velsania.smltrack.vps

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.smltrack.ui.ScheduleListActivity
import com.velsania.smltrack.vps.CalendarFormatter.CalendarDay
import com.velsania.smltrack.vps.CalendarFormatter.DayKind
import kotlinx.coroutines.launch
import org.json.JSONObject
import theme.AppColors
import java.time.LocalDate

/**
 * The page is built in full before any network call, and only the two placeholders, the text under
 * the header and the empty month container, are filled in later by the coroutine.
 */
class ScheduleCalendarActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // buildScrollScreen gives back the scrolling root, which becomes the content view, and the
        // inner page that every section is added to.
        val (scroll, page) = ViewFactory.buildScrollScreen(this)
        page.addView(ViewFactory.createHeaderRow(this, "Jadwal kerja", showMonitor = false))
        val todayText = ViewFactory.createTextView(this, "Memuat jadwal…", 15f, 600)
        page.addView(todayText, ViewFactory.createMarginParams(this, top = 18))
        val month = ViewFactory.createVerticalLayout(this)
        page.addView(month, ViewFactory.createMarginParams(this, top = 18))
        page.addView(ViewFactory.createTextButton(this, "Daftar jadwal perusahaan").apply {
            setOnClickListener { startActivity(Intent(this@ScheduleCalendarActivity, ScheduleListActivity::class.java)) }
        })
        // The content view is set before the fetch starts, so the loading text shows while the
        // schedule request runs.
        setContentView(scroll)
        // lifecycleScope cancels this coroutine when the activity is destroyed, so the views are
        // never touched after that.
        lifecycleScope.launch {
            val mine = ScheduleFormatter.fetchMySchedule(VpsApi(this@ScheduleCalendarActivity))
            // On a null result only the error text replaces the loading text; the month section
            // stays empty.
            if (mine == null) {
                todayText.text = "Jadwal belum bisa dimuat. Periksa koneksi lalu buka lagi."
                return@launch
            }
            // listOfNotNull drops the upcoming-change line when there is none, so this shows one
            // or two lines; a missing today description falls back to its own text.
            todayText.text = listOfNotNull(
                ScheduleFormatter.describeToday(mine) ?: "Belum ada jadwal kerja untuk Anda.",
                ScheduleFormatter.describeUpcoming(mine)
            ).joinToString("\n")
            // The session zone, not the device default, decides which month is shown and which
            // line is marked as today.
            val today = LocalDate.now(VpsSessionHelper.zone)
            val days = monthDays(ScheduleFormatter.getSchedule(mine), today)
            month.addView(ViewFactory.createSectionLabel(this@ScheduleCalendarActivity, CalendarFormatter.formatMonthYear(today.toString())))
            month.addView(
                ViewFactory.createTextView(this@ScheduleCalendarActivity, CalendarFormatter.summarizeDays(days), 13f, 500, AppColors.textMuted),
                ViewFactory.createMarginParams(this@ScheduleCalendarActivity, top = 4, bottom = 10)
            )
            val card = ViewFactory.createPaddedCard(this@ScheduleCalendarActivity)
            days.forEach { day ->
                val isToday = day.date == today.toString()
                card.addView(
                    ViewFactory.createTextView(this@ScheduleCalendarActivity, CalendarFormatter.describe(day, today.toString()), 14f, if (isToday) 800 else 500),
                    ViewFactory.createMarginParams(this@ScheduleCalendarActivity, top = 4, bottom = 4)
                )
            }
            month.addView(card)
        }
    }

    /** The days of [today]'s month under [schedule] (its days count 0 = Minggu); none without a schedule. */
    private fun monthDays(schedule: JSONObject?, today: LocalDate): List<CalendarDay> {
        // A schedule without a "days" array gives an empty list, so every day in its month becomes
        // OFF rather than NONE.
        val workDays = schedule?.optJSONArray("days")?.let { a -> (0 until a.length()).map { a.optInt(it) } }.orEmpty()
        val first = today.withDayOfMonth(1)
        // One entry per day of the month, counted from the first; a 30-day month gives offsets 0
        // to 29.
        return (0 until today.lengthOfMonth()).map { offset ->
            val date = first.plusDays(offset.toLong())
            // DayOfWeek runs from 1 for Monday to 7 for Sunday, so % 7 turns Sunday into 0 and
            // leaves Monday to Saturday as 1 to 6, which matches the schedule's numbering.
            val dow = date.dayOfWeek.value % 7
            val kind = when {
                schedule == null -> DayKind.NONE
                dow in workDays -> DayKind.WORK
                else -> DayKind.OFF
            }
            // Start, end and name are copied from the schedule onto every day, including days off;
            // special is true only when the schedule says so.
            CalendarDay(
                date.toString(), dow, kind, null, schedule?.optString("start"), schedule?.optString("end"),
                schedule?.optString("name"), schedule?.optBoolean("special") == true, false
            )
        }
    }
}
