/*
 * The Laporan tab against the stub server, from the start: a staff user writes a report, picks two
 * images and a document, sends it and finds it in the list and its detail with the images; a send
 * cut off after the report was created resumes without a second report; a body saved as a template
 * for a report dated yesterday is used in the next one; a session ended on the server leads to the
 * account screen; while the server is down a report (its site found by typing in the site search)
 * goes once to the group backup with the user's name, then to the server; an empty body is refused.
 * An admin filters by date and staff and exports the rows as CSV, and resends a failed report to
 * the group.
 */
package com.velsania.smltrack.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.vps.OfflinePunchQueue
import com.velsania.smltrack.vps.ReportBackup
import com.velsania.stubs.StubServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Random
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.velsania.stubs.selectTab
import com.velsania.stubs.signInOnAccountScreen
import com.velsania.stubs.views

/**
 * Drives the Laporan tab of MainActivity from end to end under Robolectric with native graphics,
 * against the StubServer rule. Each test signs in through openLaporan and then works the UI only
 * through shown views found by their exact text. It checks results by asking the server directly
 * through api. Faults, outages and logout are switched through StubServer hooks or API calls
 * between taps, so where a stub call sits relative to the next tap decides the case. The helpers
 * pick, chooseInDialog and pickDate each answer the picker or dialog that the step just before
 * them opened, so they must follow that step directly.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportTest {
    /**
     * A JUnit rule, so the stub server's setup and teardown wrap every test method. The
     * StubServer.hook calls in stub, the outage switch and the backup check are made while it
     * runs.
     */
    @get:Rule val server = StubServer()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on the same application context as the screens. After sign-in it reads and changes
     * server state as the signed-in user (serverReports, logout).
     */
    private val api = VpsApi(app)
    /**
     * Taken in the Asia/Jakarta zone, not the JVM default. Its ISO form (yyyy-MM-dd) is what the
     * "Laporan <date>" titles and the from/to query are matched against.
     */
    private val today = LocalDate.now(ZoneId.of("Asia/Jakarta"))

    /** FileProvider keeps each authority's folders in a static map; each test has its own cache folder. */
    @Before fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Keeps only views whose isShown is true, so views in hidden tabs or gone containers are
     * skipped. Dialogs have their own windows and never appear here, which is why the detail and
     * site picker are searched through their own decor views.
     */
    private fun Activity.shown(): List<View> = views(window.decorView).filter { it.isShown }

    /**
     * Takes the last shown TextView with exactly this text, so when a label appears twice the
     * later one in traversal order wins. It then climbs the parents until it finds a view with a
     * click listener, so a label inside a clickable row works. If no label matches, or no view up
     * the chain has a listener, the call throws NoSuchElementException.
     */
    private fun Activity.tap(label: String) =
        generateSequence<View>(shown().filterIsInstance<TextView>().last { it.text.toString() == label }) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick()

    /**
     * Every wait in this class gets a limit of 30_000 and a label, what, naming the awaited state.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) = com.velsania.stubs.waitUntil(30_000, what, condition)

    /** Signs in, then opens the main screen on its Laporan tab. */
    private fun openLaporan(email: String, password: String): Activity {
        signInOnAccountScreen(email, password)
        // setup() drives the activity through create, start, resume and visible before returning
        // it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Beranda, the first tab, stores the sites the form's site search lists; leaving it first would cancel that.
        waitUntil("Beranda's sites") { OfflinePunchQueue.getSites(app).isNotEmpty() }
        main.selectTab("Laporan")
        // Waiting for this heading keeps the later taps from running before the tab has drawn.
        waitUntil("the Laporan tab") { main.shown().any { it is TextView && it.text == "LAPORAN SAYA" } }
        return main
    }

    /**
     * Writes a 200x150 JPEG into the cache folder. Pixel i gets its colour from a Random seeded
     * with i, at x = i % 200 and y = i / 200; for example, i = 201 lands at (1, 1). The file is
     * therefore the same in every run.
     */
    private fun jpeg(name: String) = File(app.cacheDir, name).apply {
        val pixels = BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB).apply { for (i in 0 until 200 * 150) setRGB(i % 200, i / 200, Random(i.toLong()).nextInt()) }
        ImageIO.write(pixels, "jpg", this)
    }

    /** Answers the picker the last button started with these files. */
    private fun pick(main: Activity, button: String, vararg files: File) {
        // nextStartedActivityForResult pops the picker intent the tap just started; receiveResult
        // needs that same intent to deliver the answer to the right request.
        main.tap(button)
        val picker = shadowOf(main).nextStartedActivityForResult
        // The first file creates the clip and each further file becomes another item, so two files
        // give a two-item clip, as a multi-select picker returns. With no files, files[0] throws.
        val clip = ClipData.newRawUri(null, Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        // The result carries no data URI, only clipData, so the form sees the files only through
        // the clip.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    /** Fills the form with a body, two images and one document. */
    private fun fillForm(main: Activity, body: String) {
        main.tap("Buat laporan")
        // The first shown EditText is taken to be the report body.
        main.shown().filterIsInstance<EditText>().first().setText(body)
        pick(main, "Pilih gambar", jpeg("gudang-1.jpg"), jpeg("gudang-2.jpg"))
        // A small file beginning with a PDF header, rewritten on each call.
        pick(main, "Pilih dokumen", File(app.cacheDir, "rab.pdf").apply { writeBytes("%PDF-1.4 rab".toByteArray()) })
        // The enabled send button and both counters together show that both picks were taken in.
        waitUntil("three attachments") { main.shown().any { it is TextView && it.text == "Kirim laporan" && it.isEnabled } &&
            main.shown().any { it is TextView && it.text == "Dokumen (1)" } && main.shown().any { it is TextView && it.text == "Gambar (2)" } }
    }

    /**
     * Returns data.reports as the signed-in user. query is appended as is, so a non-empty one must
     * begin with "?".
     */
    private fun serverReports(query: String = ""): JSONArray =
        runBlocking { api.get("/v1/field-reports$query") }.getJSONObject("data").getJSONArray("reports")

    /**
     * Sends body as JSON text to the named stub hook; the tests here use the "fail" and "outage"
     * hooks.
     */
    private fun stub(path: String, body: JSONObject) = StubServer.hook(path, body.toString())

    @Test
    fun staffSendsAReportWithTwoImagesAndADocumentAndSeesItInTheListAndDetail() {
        val main = openLaporan("rina@sml.example", "rina-staf-2024")
        fillForm(main, "Pengecoran lantai 2 selesai.")
        main.tap("Kirim laporan")
        waitUntil("the report in the list") { main.shown().any { it is TextView && it.text == "Laporan $today" } }
        assertEquals("Laporan terkirim.", ShadowToast.getTextOfLatestToast())
        val files = serverReports().getJSONObject(0).getJSONArray("files")
        // Sorting makes the check independent of the order in which the server lists files;
        // "document" sorts before "image".
        assertEquals(listOf("document", "image", "image"), (0 until files.length()).map { files.getJSONObject(it).getString("kind") }.sorted())

        main.tap("Laporan $today")
        val detail = ShadowDialog.getLatestDialog()
        waitUntil("the images in the detail") {
            // Waits because the thumbnails fill in after the dialog opens. Exactly two image views
            // with a drawable and "ketuk" in their description must match, one for each picked
            // image.
            views(detail.window!!.decorView).count { it is ImageView && it.drawable != null && it.contentDescription?.contains("ketuk") == true } == 2
        }
        assertTrue(views(detail.window!!.decorView).any { it is TextView && it.text.contains("Pengecoran lantai 2 selesai.") })
    }

    @Test
    fun anInterruptedSendResumesWithoutASecondReport() {
        val main = openLaporan("rina@sml.example", "rina-staf-2024")
        fillForm(main, "Pemasangan rangka atap.")
        // A 503 on the file upload path, one time only. The first send therefore creates the
        // report but loses its first upload.
        stub("fail", JSONObject().put("path", "/v1/field-reports/files").put("status", 503).put("times", 1))
        main.tap("Kirim laporan")
        waitUntil("the kept report") { main.shown().any { it is TextView && it.text.contains("Tekan Kirim lagi") } }
        // The server already holds the report with no files, so the cut came after the report was
        // created.
        assertEquals(0, serverReports().getJSONObject(0).getJSONArray("files").length())

        main.tap("Kirim laporan")
        waitUntil("the report in the list") { main.shown().any { it is TextView && it.text == "Laporan $today" } }
        // One report holding all 3 files means the second send attached the files to the existing
        // report instead of creating a new one.
        assertEquals(1, serverReports().length())
        assertEquals(3, serverReports().getJSONObject(0).getJSONArray("files").length())
    }

    /** Answers the list dialog now showing by tapping the first entry whose label fits. */
    private fun chooseInDialog(fits: (String) -> Boolean) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        shadowOf(list).performItemClick((0 until list.adapter.count).first { fits(list.adapter.getItem(it).toString()) })
        // Runs the work the item click posted, so the choice takes effect before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aBodySavedAsATemplateForAReportDatedYesterdayIsUsedInTheNextReport() {
        val main = openLaporan("rina@sml.example", "rina-staf-2024")
        val yesterday = today.minusDays(1)
        main.tap("Buat laporan")
        main.shown().filterIsInstance<EditText>().first().setText("Inspeksi harian gudang.")
        // The first shown CheckBox is the one that saves the body as a template.
        main.shown().filterIsInstance<CheckBox>().first().isChecked = true
        main.shown().first { it is TextView && it.text.startsWith("Hari ini") }.performClick()
        chooseInDialog { it.startsWith("Kemarin") }
        main.tap("Kirim laporan")
        // The title carries yesterday's date, so the date chosen in the dialog was the one sent.
        waitUntil("the report in the list") { main.shown().any { it is TextView && it.text == "Laporan $yesterday" } }

        main.tap("Buat laporan")
        main.tap("Pakai template")
        chooseInDialog { it == "Inspeksi harian gudang." }
        assertEquals("Inspeksi harian gudang.", main.shown().filterIsInstance<EditText>().first().text.toString())
    }

    /** Opens the admin view of the Laporan tab as the admin, once the seeded reports of the last seven days are shown. */
    private fun openAdminView(): Activity {
        val main = openLaporan("agus@sml.example", "agus-admin-2024")
        main.tap("Admin")
        // "3 laporan" is the count of seeded reports in the view's default seven-day range.
        waitUntil("the admin list") { main.shown().any { it is TextView && it.text == "3 laporan" } }
        return main
    }

    /** Sets the date button now showing [shown] to [date] through its date picker (whose button posts its click to the main looper). */
    private fun pickDate(main: Activity, shown: LocalDate, date: LocalDate) {
        // The button's label is its current date in dd/MM/yyyy, so shown must match what the
        // button displays now.
        main.tap(shown.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months start at 0, hence monthValue - 1; March (3) becomes 2.
            updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anAdminFiltersByDateAndStaffAndExportsTheRowsAsCsv() {
        val main = openAdminView()
        val day = today.minusDays(2)
        // The default range runs from six days ago to today. Both ends are moved to two days ago,
        // leaving a one-day range.
        pickDate(main, today.minusDays(6), day)
        pickDate(main, today, day)
        main.tap("Semua staf")
        chooseInDialog { it == "Yudi Prasetyo" }
        main.tap("Tampilkan")
        waitUntil("the filtered list") { main.shown().any { it is TextView && it.text == "1 laporan" } }

        main.tap("Unduh Excel (CSV)")
        // The started activity is a chooser whose EXTRA_INTENT holds the send intent; the CSV's
        // URI sits in that inner intent's EXTRA_STREAM.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Rows are split on CRLF and the header line is dropped. A trailing CRLF would leave an
        // empty last element, so a size of 1 also shows there is no line break after the last row.
        val rows = app.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }.split("\r\n").drop(1)
        assertEquals(1, rows.size)
        assertTrue(rows[0], rows[0].contains("Yudi Prasetyo") && rows[0].contains("Stok semen gudang dicek: 120 sak."))
    }

    @Test
    fun anAdminResendsAFailedReportToTheGroup() {
        val main = openAdminView()
        (main.shown().first { it is TextView && it.text == "Gagal dikirim ke grup WA" }.parent as ViewGroup).getChildAt(1).performClick()
        waitUntil("the report sent again") { main.shown().none { it is TextView && it.text == "Gagal dikirim ke grup WA" } }
        assertEquals("Dikirim ulang ke grup WA.", ShadowToast.getTextOfLatestToast())
        val all = serverReports("?from=${today.minusDays(6)}&to=$today")
        // Every report in the seven-day range, including the resent one, now reads "sent".
        assertEquals(listOf("sent", "sent", "sent"), (0 until all.length()).map { all.getJSONObject(it).getString("waState") })
    }

    @Test
    fun aSessionEndedOnTheServerLeadsToTheAccountScreen() {
        val main = openLaporan("rina@sml.example", "rina-staf-2024")
        main.tap("Buat laporan")
        main.shown().filterIsInstance<EditText>().first().setText("Pagar selesai dicat.")
        // Revokes the token on the server only; the UI still holds it when the send goes out.
        runBlocking { api.post("/v1/logout", JSONObject()) }
        main.tap("Kirim laporan")
        waitUntil("the account screen") { shadowOf(app).nextStartedActivity?.component?.className == TrackerAccountActivity::class.java.name }
        // After the rejected send, the stored access token is gone.
        assertNull(VpsSessionStore(app).getAccessToken())
    }

    @Test
    fun whileTheServerIsDownAReportGoesOnceToTheGroupBackupThenToTheServer() {
        // The backup is configured with a stub endpoint and a group secret before the main screen
        // opens.
        ReportBackup.saveConfig(app, "https://localhost/__stub/report_backup", "rahasia-grup-1")
        val main = openLaporan("rina@sml.example", "rina-staf-2024")
        main.tap("Buat laporan")
        main.shown().filterIsInstance<EditText>().first().setText("Bongkar muat semen.")
        main.tap("Cari lokasi")
        val picker = ShadowDialog.getLatestDialog().window!!.decorView
        views(picker).filterIsInstance<EditText>().first().setText("gudang")
        // Typing "gudang" filtered the list, so the office site is no longer offered.
        assertTrue(views(picker).none { it is TextView && it.text == "Kantor Pusat Surabaya" })
        views(picker).first { it is TextView && it.text == "Gudang Sidoarjo" }.performClick()

        // From here the server's requests fail until the outage is switched off.
        stub("outage", JSONObject().put("on", true))
        main.tap("Kirim laporan")
        waitUntil("the group copy") { main.shown().any { it is TextView && it.text.startsWith("Laporan sudah masuk grup proyek.") } }
        // A second send during the same outage shows the kept notice instead of the group message.
        main.tap("Kirim laporan")
        waitUntil("the kept report") { main.shown().any { it is TextView && it.text.contains("Tekan Kirim lagi") } }
        val backup = JSONArray(StubServer.hook("report_backup"))
        // Exactly one backup entry, for the chosen site, even though the report was sent twice
        // during the outage.
        assertEquals(listOf("site-gudang"), (0 until backup.length()).map { backup.getJSONObject(it).getString("siteId") })
        assertEquals("Rina Wulandari", backup.getJSONObject(0).getString("name"))

        stub("outage", JSONObject().put("on", false))
        main.tap("Kirim laporan")
        waitUntil("the report in the list") { main.shown().any { it is TextView && it.text == "Laporan $today" } }
        // The site picked through the search reached the server with the report.
        assertEquals("Gudang Sidoarjo", serverReports().getJSONObject(0).getString("siteName"))
    }

    @Test
    fun anEmptyBodyIsRefused() {
        val main = openLaporan("rina@sml.example", "rina-staf-2024")
        main.tap("Buat laporan")
        main.tap("Kirim laporan")
        // Runs whatever the tap posted, so the check below sees the form's final state.
        shadowOf(Looper.getMainLooper()).idle()
        // Any non-blank text in the danger colour counts as the refusal.
        assertTrue(main.shown().any { it is TextView && it.text.isNotBlank() && it.currentTextColor == main.getColor(com.velsania.smltrack.R.color.danger) })
        // No report was created, so an empty body never reaches the server.
        assertEquals(0, serverReports().length())
    }
}
