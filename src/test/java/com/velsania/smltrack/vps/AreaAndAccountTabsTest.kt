/*
 * The Area and Akun tabs against the stub server, from the start: the sites with their dots and
 * map thumbnails, a site opened in Maps, a new profile photo on the profile card, a photo the
 * organisation requires asked for in a dialog that can't be closed, today's hours in
 * the schedule and the company's schedule list, the report backup dialog, privacy and terms, GPS
 * readiness, the admin's monitor, switching organisation, deleting the account and signing out.
 */
package com.velsania.smltrack.vps

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velsania.aplikasi.vps.VpsPrivacyActivity
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.R
import com.velsania.smltrack.ui.MainActivity
import com.velsania.smltrack.ui.MonitorWebActivity
import com.velsania.smltrack.ui.ScheduleListActivity
import com.velsania.smltrack.ui.TrackerAccountActivity
import com.velsania.smltrack.ui.TrackingReadinessActivity
import com.velsania.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import com.velsania.stubs.waitUntil
import com.velsania.stubs.selectTab
import com.velsania.stubs.signInOnAccountScreen
import com.velsania.stubs.texts
import com.velsania.stubs.views

/**
 * Each test drives MainActivity and the screens it starts under Robolectric. The StubServer rule
 * runs around every test and answers the screens' network calls.
 */
@RunWith(RobolectricTestRunner::class)
class AreaAndAccountTabsTest {
    @get:Rule val server = StubServer()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The assertions read this store to see the access token and organisation id that the screens
     * write.
     */
    private val store = VpsSessionStore(app)

    /**
     * Finds the first view in the window whose text equals label, or whose content description
     * starts with it. It then walks up through the parents, starting with the view itself, to the
     * first clickable one and clicks that. Either search throws NoSuchElementException when
     * nothing matches.
     */
    private fun Activity.tap(label: String) =
        views(window.decorView).first { it is TextView && it.text.toString() == label || it.contentDescription?.startsWith(label) == true }
            .let { v -> generateSequence(v) { it.parent as? View }.first { it.isClickable }.performClick() }

    /**
     * This throws if no dialog has been shown or the latest one is not an androidx AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Signs in through the account screen (the first organisation when offered two) and opens [tab]. */
    private fun mainOnTab(email: String, password: String, tab: String): MainActivity {
        signInOnAccountScreen(email, password)
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the tab views exist before a tab is selected.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.selectTab(tab)
        // Idling the main looper runs the work posted by the tab switch before the caller inspects
        // the views.
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /**
     * Each call removes one intent from the application's started-activity queue, and returns null
     * when the queue is empty.
     */
    private fun nextActivity(): String? = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun areaTabListsTheSitesWithDotsAndMapThumbnails() {
        val main = mainOnTab("rina@sml.example", "rina-staf-2024", "Area")
        waitUntil { "2 lokasi tersedia" in texts(main.window.decorView) }
        assertTrue(texts(main.window.decorView).containsAll(listOf("Kantor Pusat Surabaya", "Gudang Sidoarjo")))
        assertEquals(2 + 4, views(main.window.decorView).count { it is RecencyDotView })
        // A map thumbnail is recognised by a loaded drawable, outline clipping and centre-crop
        // scaling. Two are expected, matching the two listed sites.
        waitUntil { views(main.window.decorView).count { it is ImageView && it.drawable != null && it.clipToOutline && it.scaleType == ImageView.ScaleType.CENTER_CROP } == 2 }
    }

    @Test
    fun aNewPhotoShowsOnTheProfileCardAfterUpload() {
        val main = mainOnTab("rina@sml.example", "rina-staf-2024", "Akun")
        waitUntil { "Rina Wulandari" in texts(main.window.decorView) }
        val avatar = views(main.window.decorView).filterIsInstance<AvatarView>().first()
        // Before the upload, the avatar shows no visible image.
        assertTrue(views(avatar).none { it is ImageView && it.visibility == View.VISIBLE })
        main.tap("Foto profil")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() // Setuju
        shadowOf(Looper.getMainLooper()).idle()
        // A real 64×64 JPEG is written to the cache directory, so the result URI handed back below
        // points at a decodable file.
        val picked = File(app.cacheDir, "pilihan.jpg")
        picked.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        views(dialog().window!!.decorView).first { it is TextView && it.text == "Pilih dari galeri" }.performClick()
        // Choosing the gallery starts an activity for result. The test answers it with RESULT_OK
        // and the file's URI.
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitUntil { "Foto siap disimpan." in texts(dialog().window!!.decorView) }
        views(dialog().window!!.decorView).first { it is TextView && it.text == "Simpan foto" }.performClick()
        // The avatar's ImageView becomes visible with a drawable only after the upload finishes,
        // so this waits rather than asserts.
        waitUntil { views(avatar).any { it is ImageView && it.visibility == View.VISIBLE && it.drawable != null } }
    }

    @Test
    fun aRequiredPhotoIsAskedForInADialogThatCannotBeClosedButNotOnceThereIsOne() {
        // getShownDialogs also returns dialogs that were dismissed earlier, so isShowing is
        // checked as well as the text.
        fun showing(text: String) = ShadowDialog.getShownDialogs().any { it.isShowing && text in texts(it.window!!.decorView) }
        mainOnTab("agus@sml.example", "agus-admin-2024", "Akun")
        waitUntil { showing("Foto wajah") }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() // Setuju
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(showing("Pasang foto profil Anda"))
        // A dialog that is not cancelable cannot be closed with back or an outside touch. The test
        // closes it with dismiss() to go on.
        assertFalse(shadowOf(dialog()).isCancelable)
        dialog().dismiss()

        // A photo is uploaded directly for the signed-in account, so the next visit to the tab
        // finds one.
        runBlocking { AvatarCache.uploadAvatar(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) }
        val main = mainOnTab("agus@sml.example", "agus-admin-2024", "Akun")
        // This waits until the tab has finished loading. Without the wait, the assertFalse below
        // could pass only because the dialog had not appeared yet.
        waitUntil { "Ganti perusahaan" in texts(main.window.decorView) }
        assertFalse(showing("Pasang foto profil Anda"))
    }

    @Test
    fun theScheduleShowsTodaysHoursAndTheCompanyList() {
        val main = mainOnTab("rina@sml.example", "rina-staf-2024", "Akun")
        main.tap("Jadwal kerja")
        // The started intent is passed into buildActivity, so the calendar gets the same extras
        // the tab sent.
        val intent = shadowOf(app).nextStartedActivity
        val calendar = Robolectric.buildActivity(ScheduleCalendarActivity::class.java, intent).setup().get()
        // startsWith is used because more text follows the hours line in the same view.
        waitUntil { texts(calendar.window.decorView).any { it.startsWith("Jadwal Anda: Shift Pagi\n08.00–17.00 WIB") } }
        calendar.tap("Daftar jadwal perusahaan")
        val list = Robolectric.buildActivity(ScheduleListActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            .findViewById<ListView>(R.id.listView)
        // The adapter is set asynchronously. Its items are compared as whole strings, with line
        // breaks and the middle dot.
        waitUntil { list.adapter != null }
        assertTrue("Shift Pagi\nSenin, Selasa, Rabu, Kamis, Jumat · 08:00–17:00\nBerlaku 2024-01-01; informasi jadwal perusahaan."
            in (0 until list.adapter.count).map { list.adapter.getItem(it) })
    }

    @Test
    fun aSiteOpensInMaps() {
        val main = mainOnTab("rina@sml.example", "rina-staf-2024", "Area")
        waitUntil { "2 lokasi tersedia" in texts(main.window.decorView) }
        main.tap("Kantor Pusat Surabaya")
        // Tapping a site starts a view intent whose URL is a Maps search with the site's latitude
        // and longitude as the query.
        assertEquals("https://www.google.com/maps/search/?api=1&query=-7.2575,112.7521", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun theReportBackupDialogKeepsTheAddressAndSecret() {
        val main = mainOnTab("rina@sml.example", "rina-staf-2024", "Akun")
        // The values are in field order, address then secret. forEachIndexed pairs fields[i] with
        // backup[i], so a third EditText would throw IndexOutOfBoundsException.
        val backup = listOf("https://localhost/__stub/report_backup", "sandi-cadangan")
        main.tap("Cadangan laporan grup")
        val fields = views(dialog().window!!.decorView).filterIsInstance<EditText>()
        // The address is a text field, for the keyboard's text input.
        assertEquals(InputType.TYPE_CLASS_TEXT, fields[0].inputType and InputType.TYPE_MASK_CLASS)
        fields.forEachIndexed { i, field -> field.setText(backup[i]) }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ReportBackup.isConfigured(app))
        // Reopening the dialog must show both saved values, which shows they were stored and not
        // just held in the first dialog.
        main.tap("Cadangan laporan grup")
        assertEquals(backup, views(dialog().window!!.decorView).filterIsInstance<EditText>().map { it.text.toString() })
    }

    @Test
    fun privacyOpensThePolicyScreenAndTermsTheWebPage() {
        val main = mainOnTab("rina@sml.example", "rina-staf-2024", "Akun")
        main.tap("Kebijakan privasi")
        // Robolectric records started activities without launching them, so the policy screen is
        // built separately to check its text.
        assertEquals(VpsPrivacyActivity::class.java.name, nextActivity())
        val policy = Robolectric.buildActivity(VpsPrivacyActivity::class.java).setup().get()
        assertTrue("Kebijakan Privasi SML" in texts(policy.window.decorView))
        main.tap("Ketentuan layanan")
        assertEquals("https://sml.example/terms.html", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun gpsReadinessShowsTheUnmetStepsUntilTheDeviceIsReady() {
        val main = mainOnTab("rina@sml.example", "rina-staf-2024", "Akun")
        // With no permissions granted on the Robolectric device, the card reports three unmet
        // steps.
        waitUntil { "3 langkah belum selesai. Ketuk untuk memulai panduan." in texts(main.window.decorView) }
        main.tap("Siapkan GPS peta tim")
        assertEquals(TrackingReadinessActivity::class.java.name, nextActivity())
        val guide = Robolectric.buildActivity(TrackingReadinessActivity::class.java).setup()
        assertTrue(texts(guide.get().window.decorView).containsAll(listOf("Langkah 1 dari 3", "SML mengumpulkan lokasi di latar belakang")))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Pausing and resuming after granting the permissions and the battery exemption makes the
        // guide re-read the device state before the button is tapped.
        guide.pause().resume()
        guide.get().tap("MULAI BEKERJA")
        assertEquals(Activity.RESULT_OK, shadowOf(guide.get()).resultCode)
    }

    @Test
    fun anAdminOpensTheMonitorWithTheSessionAndItsLinksAreRouted() {
        val main = mainOnTab("agus@sml.example", "agus-admin-2024", "Akun")
        // This picks the one shown, clickable "Admin" view, skipping any hidden or non-clickable
        // view with the same text.
        views(main.window.decorView).first { it is TextView && it.text == "Admin" && it.isShown && it.isClickable }.performClick()
        assertEquals(MonitorWebActivity::class.java.name, nextActivity())
        val monitor = Robolectric.buildActivity(MonitorWebActivity::class.java).setup().get()
        val web = views(monitor.window.decorView).filterIsInstance<WebView>().single()
        // The access token rides in the URL fragment after h=. A browser keeps the fragment on the
        // client and leaves it out of HTTP requests.
        assertEquals("https://app.example/monitor/?app=1#h=${store.accessToken}", shadowOf(web).lastLoadedUrl)
        val toTracker = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("smlapp://tracker"); override fun isForMainFrame() = true; override fun isRedirect() = false
            override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, toTracker) && monitor.isFinishing)
    }

    @Test
    fun switchingOrganisationReloadsTheMainScreen() {
        val main = mainOnTab("agus@sml.example", "agus-admin-2024", "Akun")
        waitUntil { texts(main.window.decorView).any { it == "Ganti perusahaan" } }
        main.tap("Ganti perusahaan")
        // Item 1 is the second organisation offered. Its id must then be the one stored.
        shadowOf(dialog().listView).performItemClick(1)
        assertEquals("org-kbr", store.orgId)
        assertEquals(MainActivity::class.java.name, nextActivity())
    }

    @Test
    fun deleteConfirmedSignsOut() {
        val main = mainOnTab("rina@sml.example", "rina-staf-2024", "Akun")
        main.tap("Hapus akun")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Clearing the token and starting the next screen may finish in either order, so this
        // waits for both. peekNextStartedActivity leaves the intent queued for nextActivity below.
        waitUntil { store.accessToken == null && shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(TrackerAccountActivity::class.java.name, nextActivity())
    }

    @Test
    fun signOutReturnsToTheAccountScreen() {
        val main = mainOnTab("rina@sml.example", "rina-staf-2024", "Akun")
        main.tap("Keluar dari akun")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { store.accessToken == null && shadowOf(app).peekNextStartedActivity() != null }
        // Signing out also clears the selected organisation.
        assertNull(store.orgId)
        assertEquals(TrackerAccountActivity::class.java.name, nextActivity())
    }
}
