/*
 * The Absensi tab (AttendanceFragment in MainActivity) against the stub server, for Rina, whose
 * seed holds two closed sessions last month: the empty current month, last month's days with
 * their durations and details, month navigation; the stored copy while the server is down, the
 * error card and its retry; office hours shaded against the day's busiest hour; the 45-second
 * silent refresh showing a new running session with its last-sync line; a revoked session leading
 * to the account screen; and a correction request for a session left open on an earlier day (an
 * empty reason refused, then sent and shown as pending).
 */
package com.velsania.smltrack.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.vps.PhoneCopyStore
import com.velsania.smltrack.vps.TimelineBarView
import com.velsania.smltrack.vps.WorkTimeCalculator
import com.velsania.stubs.StubServer
import java.time.Duration
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.velsania.stubs.views

/**
 * Each test starts signed in as Rina with her first organization selected, builds MainActivity on
 * the Absensi tab, and polls the view tree for exact label texts. Polling is needed because the
 * screen's data arrives only after the main looper has been idled and the stub server has
 * answered.
 */
@RunWith(RobolectricTestRunner::class)
class AttendanceTabTest {
    @get:Rule val server = StubServer()

    private val app = RuntimeEnvironment.getApplication()
    private val api = VpsApi(app)
    private val jakarta = ZoneId.of("Asia/Jakarta")
    /**
     * This is computed once per test instance in the Jakarta zone. For example, at 23:30 UTC on
     * the last day of January, Jakarta is already in February, so lastMonth is January rather than
     * December.
     */
    private val lastMonth = YearMonth.now(jakarta).minusMonths(1)
    /**
     * openAbsensi assigns this, and it must run before text, described or waitFor, which throw
     * UninitializedPropertyAccessException on an unset lateinit.
     */
    private lateinit var screen: View

    /**
     * The session has to be saved before the /v1/me call, because login is the only call here made
     * with authenticated = false.
     */
    @Before fun signInAsRina() = runBlocking {
        val store = VpsSessionStore(app)
        val body = JSONObject().put("email", "rina@sml.example").put("password", "rina-staf-2024")
        store.saveSession(api.post("/v1/login", body, authenticated = false).getJSONObject("data"))
        store.selectOrganization(api.get("/v1/me").getJSONObject("data").getJSONArray("organizations").getJSONObject(0))
    }

    /**
     * This needs an exact match on the whole text and returns the first match in views() order, or
     * null when there is none. Hidden views count too, which is why the details test below can
     * find a row before it is shown.
     */
    private fun text(label: String): TextView? = views(screen).filterIsInstance<TextView>().firstOrNull { it.text.toString() == label }

    /**
     * first throws NoSuchElementException when no view carries that description, so a missing
     * button fails the test at once.
     */
    private fun described(label: String): View = views(screen).first { it.contentDescription == label }

    /**
     * Each round idles the main looper so posted UI work runs, then sleeps 20 ms so answers from
     * other threads can land. After 10 s the check fails and lists every visible text.
     */
    private fun waitFor(label: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (text(label) == null) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $label: " + views(screen).filterIsInstance<TextView>().map { it.text } }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Every call builds a fresh activity and points screen at it. Tab index 1 is the one selected,
     * and the idle lets the tab switch and its fragment start.
     */
    private fun openAbsensi() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen = main.window.decorView
        views(screen).filterIsInstance<TabLayout>().first().getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun outage(on: Boolean) = StubServer.hook("outage", """{"on":$on}""")

    @Test
    fun monthDaysDetailsAndNavigation() {
        openAbsensi()
        // The current month is empty because the seed sessions all fall in last month.
        waitFor("Belum ada absensi")
        described("Bulan sebelumnya").performClick()
        waitFor("2 hari kerja · 2 sesi absensi")
        val monthLabel = lastMonth.atDay(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale("id", "ID")))
        assertTrue(text(monthLabel.replaceFirstChar { it.uppercase() }) != null)
        // 08:00-16:30 and 09:00-13:00 Jakarta: day totals and the month total.
        for (label in listOf("12 j 30 m", "8j 30m", "4j")) assertTrue(label, text(label) != null)
        val session = text("08:00 – 16:30")!!
        // The session row already exists in the tree but stays hidden until its day's details are
        // opened.
        assertTrue(!session.isShown)
        // This clicks the last details toggle, the one whose day holds the 08:00 – 16:30 row, as
        // the next assertion checks.
        views(screen).filterIsInstance<TextView>().last { it.text == "Lihat rincian" }.performClick()
        assertTrue(session.isShown)
        assertTrue(text("Sembunyikan rincian") != null)
        described("Bulan berikutnya").performClick()
        waitFor("Belum ada absensi")
    }

    @Test
    fun storedCopyWhileOfflineThenErrorCardAndRetry() {
        openAbsensi()
        waitFor("Belum ada absensi")
        described("Bulan sebelumnya").performClick()
        waitFor("2 hari kerja · 2 sesi absensi")
        // The first load above, made while online, is what leaves last month's copy on the phone
        // for the offline run below.
        outage(true)
        // A new activity, so nothing is carried over in memory; last month can only come from the
        // stored copy.
        openAbsensi()
        described("Bulan sebelumnya").performClick()
        waitFor("2 hari kerja · 2 sesi absensi")
        // Two months back was never loaded, so there is no copy to fall back on and the error card
        // appears.
        described("Bulan sebelumnya").performClick()
        waitFor("Absensi belum bisa dimuat")
        outage(false)
        text("Coba lagi")!!.performClick()
        // Retrying with the server back shows two months back, which has no sessions either.
        waitFor("Belum ada absensi")
    }

    @Test
    fun officeHoursAreShadedAgainstTheBusiestHour() {
        // Last month's report with an office record for the day at the office (08:00-12:00): 10
        // events at 08:00, 5 at 09:00, none later; shown from the stored copy while the server is down.
        val day = lastMonth.atDay(5)
        // The real report is fetched while online, so the stored copy keeps the server's rows and
        // the day summary stays at two days.
        val data = runBlocking { api.get("/v1/reports/attendance?from=${lastMonth.atDay(1)}&to=${lastMonth.atEndOfMonth()}&userId=u-rina") }.getJSONObject("data")
        // 14_400 s equals 4 × 3600, which matches jamKantor's full hours at 8, 9, 10 and 11.
        val record = JSONObject().put("kantorDetik", 14_400)
            .put("jamKantor", JSONArray((0 until 24).map { if (it in 8..11) 3600 else 0 }))
            .put("perJamEvent", JSONArray((0 until 24).map { mapOf(8 to 10, 9 to 5)[it] ?: 0 }))
        data.put("office", JSONObject().put("days", JSONObject().put("u-rina", JSONObject().put(day.toString(), record))))
        // YearMonth prints as year-month, so this key names the same month the fragment opens with
        // "Bulan sebelumnya".
        PhoneCopyStore.saveCopy(app, "attendance-$lastMonth", data)
        // With the server down, the fragment shows the planted copy instead of refetching and
        // overwriting it.
        outage(true)
        openAbsensi()
        described("Bulan sebelumnya").performClick()
        waitFor("2 hari kerja · 2 sesi absensi")
        // This reads the private segments field by reflection, so renaming that field breaks the
        // test.
        val segments = views(screen).filterIsInstance<TimelineBarView>().flatMap { bar ->
            TimelineBarView::class.java.getDeclaredField("segments").apply { isAccessible = true }.get(bar) as List<TimelineBarView.Segment>
        }
        // Segment bounds are in minutes, so hour 8 spans 480 to 540. single fails if no bar, or
        // more than one bar, has exactly that span.
        val hourColour = { hour: Int -> segments.single { it.start == hour * 60f && it.end == hour * 60f + 60 }.color }
        assertEquals(WorkTimeCalculator.colorForRatio(1.0), hourColour(8))
        // The busiest hour has 10 events, so 09:00's 5 events give 5 / 10 = 0.5, while 08:00 gets
        // 10 / 10 = 1.0.
        assertEquals(WorkTimeCalculator.colorForRatio(0.5), hourColour(9))
    }

    @Test
    fun silentRefreshShowsANewRunningSessionWithItsLastSync() {
        openAbsensi()
        waitFor("Belum ada absensi")
        runBlocking {
            api.post("/v1/attendance", JSONObject().put("action", "in").put("siteId", "site-kantor"))
            // One point with the current time, sent after the clock-in, gives the running session
            // a last-sync line.
            api.post("/v1/tracking/points", JSONObject().put("points", JSONArray().put(JSONObject()
                .put("pointId", "p-1").put("latitude", -7.2575).put("longitude", 112.7521)
                .put("recordedAt", java.time.Instant.now().toString()))))
        }
        // idleFor advances the looper's clock by 45 s, so the scheduled silent refresh fires
        // without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        waitFor("1 hari kerja · 1 sesi absensi")
        assertTrue(text("Berjalan") != null)
        waitFor("Sekarang di Kantor Pusat Surabaya · " + LocalTime.now(jakarta).format(DateTimeFormatter.ofPattern("HH:mm")))
    }

    @Test
    fun aRevokedSessionLeadsToTheAccountScreen() {
        runBlocking { api.post("/v1/logout", JSONObject()) }
        // This drains intents recorded earlier, so only the one started by the screen below is
        // seen.
        while (shadowOf(app).nextStartedActivity != null) Unit
        openAbsensi()
        val deadline = System.currentTimeMillis() + 10_000
        var next = shadowOf(app).nextStartedActivity
        while (next == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); next = shadowOf(app).nextStartedActivity
        }
        // If no activity started before the deadline, next is null and the comparison fails.
        assertEquals(TrackerAccountActivity::class.java.name, next?.component?.className)
    }

    @Test
    fun correctionForASessionLeftOpenOnAnEarlierDay() {
        // This is 08:00 Jakarta time on the tenth of last month. It is sent as offlineAt so the
        // server dates the clock-in then, and no clock-out ever follows.
        val clockIn = lastMonth.atDay(10).atTime(8, 0).atZone(jakarta).toInstant()
        runBlocking { api.post("/v1/attendance", JSONObject().put("action", "in").put("siteId", "site-gudang").put("offlineAt", clockIn.toString())) }
        openAbsensi()
        described("Bulan sebelumnya").performClick()
        waitFor("Lupa Clock Out? Ajukan koreksi")
        text("Lupa Clock Out? Ajukan koreksi")!!.performClick()
        val main = screen
        shadowOf(Looper.getMainLooper()).idle()
        val form = ShadowDialog.getLatestDialog() as AlertDialog
        val formViews = views(form.window!!.decorView)
        formViews.filterIsInstance<TextView>().first { it.text == "Pilih tanggal Clock Out" }.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(lastMonth.year, lastMonth.monthValue - 1, 10) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        formViews.filterIsInstance<TextView>().first { it.text == "Pilih jam Clock Out · WIB" }.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(17, 0) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val send = form.getButton(AlertDialog.BUTTON_POSITIVE)
        // The reason field is still empty, so the form must refuse the send and stay open.
        send.performClick()
        assertTrue(formViews.filterIsInstance<TextView>().map { it.text }.toString(), formViews.any { it is TextView && it.text == "Alasan harus berisi 3–1.000 karakter." })
        assertTrue(form.isShowing)
        // At 21 characters, this reason is inside the 3 to 1,000 range the error text states.
        formViews.filterIsInstance<EditText>().first().setText("Lupa menekan Clock Out")
        send.performClick()
        screen = main
        waitFor("Koreksi Anda menunggu persetujuan admin.")
        // The test expects the first row of last month's report to carry pendingCorrection.
        val row = runBlocking { api.get("/v1/reports/attendance?from=${lastMonth.atDay(1)}&to=${lastMonth.atEndOfMonth()}") }
            .getJSONObject("data").getJSONArray("rows").getJSONObject(0)
        assertTrue(row.getBoolean("pendingCorrection"))
    }
}
