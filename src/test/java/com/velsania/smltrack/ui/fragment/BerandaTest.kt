/*
 * The Beranda tab in VPS mode against the stub server: a signed-in staff user with a fix inside a
 * seeded site clocks in and out (the day's session on the server, the reminder armed on a work
 * day and dropped after Clock Out); outside every site the server asks for a note; offline the
 * Clock Out is queued (no "(sekarang)" line stays) and OfflinePunchWorker sends it; an organisation
 * that requires a face goes through FaceCaptureActivity: without a camera here its error reaches
 * the card, and its result with the stand-in model clocks in; with no keystore the face is not
 * kept in plain preferences.
 */
package com.velsania.smltrack.ui.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.smltrack.ui.MainActivity
import com.velsania.smltrack.vps.FaceCaptureActivity
import com.velsania.smltrack.vps.FaceVerifier
import com.velsania.smltrack.vps.OfflinePunchQueue
import com.velsania.smltrack.vps.OfflinePunchWorker
import com.velsania.stubs.AndroidKeyStoreStub
import com.velsania.stubs.StubServer
import com.velsania.stubs.signInOnAccountScreen
import com.velsania.stubs.texts
import java.security.Security
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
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

@RunWith(RobolectricTestRunner::class)
class BerandaTest {
    @get:Rule val server = StubServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Used for the day in rows and for the work-day and 17:00 checks, so they follow that zone and
     * not the JVM default.
     */
    private val zone = ZoneId.of("Asia/Jakarta")

    @Before fun freshWorkManager() = dropWorkManager()

    @After fun networkBack() {
        // Brings the network back first, even after a test that failed while offline. Only then
        // does it cancel all work and drop the instances.
        network(true)
        WorkManager.getInstance(app).cancelAllWork()
        dropWorkManager()
    }

    /**
     * Sets both static instance fields of WorkManagerImpl to null, so a later getInstance does not
     * hand back the previous test's WorkManager.
     */
    private fun dropWorkManager() = listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    /**
     * Sends up=1 to restore the network or up=0 to cut it, with an empty body.
     */
    private fun network(up: Boolean) = StubServer.hook("network?up=${if (up) 1 else 0}", "")

    /**
     * Clicks the first TextView with exactly this label directly; unlike ReportTest, there is no
     * walk up to a clickable parent.
     */
    private fun tap(a: Activity, label: String) =
        views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()

    /**
     * Each wait here is capped at 15_000.
     */
    private fun waitUntil(condition: () -> Boolean) = com.velsania.stubs.waitUntil(15_000, condition = condition)

    /** Signs in through the account screen, puts the device at [lat],[lng] and opens Beranda. */
    private fun beranda(email: String, password: String, lat: Double, lng: Double): MainActivity {
        signInOnAccountScreen(email, password)
        // The location permissions and the enabled GPS provider must be in place before
        // MainActivity is built, so Beranda finds a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // The fix is stamped with the current time and 10 m accuracy.
            latitude = lat; longitude = lng; accuracy = 10f; time = System.currentTimeMillis()
        })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until Clock In is visible, so punch always finds its button.
        waitUntil { "Clock In" in main.texts() }
        return main
    }

    /** Taps [label]; the location disclosure is accepted the first time. */
    private fun punch(main: MainActivity, label: String) {
        tap(main, label)
        // Lets the tap's posted work run, so a disclosure dialog is showing by the time it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
    }

    /**
     * Queries today in the Asia/Jakarta zone as both from and to, so only the current day's
     * sessions come back.
     */
    private fun rows(): List<JSONObject> = runBlocking {
        val day = LocalDate.now(zone)
        val a = VpsApi(app).get("/v1/reports/attendance?from=$day&to=$day").getJSONObject("data").getJSONArray("rows")
        (0 until a.length()).map { a.getJSONObject(it) }
    }

    @Test
    fun clockInThenOutInsideASiteLeavesTheDaysSessionAndSetsTheReminder() {
        // These coordinates fall inside the office site, as the text checked below shows.
        val main = beranda("rina@sml.example", "rina-staf-2024", -7.2576, 112.7522)
        punch(main, "Clock In")
        waitUntil { main.texts().any { it.startsWith("Clock In ") && it.contains("Kantor Pusat Surabaya") } }
        assertTrue("Clock Out" in main.texts())
        val prefs = app.getSharedPreferences("vps_clock_out_nudge", Context.MODE_PRIVATE)
        // Monday to Friday have dayOfWeek values 1 to 5; Saturday is 6, which makes the expected
        // end null.
        val workDay = LocalDate.now(zone).dayOfWeek.value <= 5
        waitUntil { prefs.getString("end", null) == if (workDay) "17:00" else null }
        // Only before 17:00 in that zone must the reminder's unique work exist; later in the day
        // the test accepts either.
        if (workDay && LocalTime.now(zone) < LocalTime.of(17, 0)) {
            assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("vps_clock_out_nudge").get().isNotEmpty())
        }

        punch(main, "Clock Out")
        waitUntil { "Belum Clock In" in main.texts() }
        // single() fails unless exactly one session exists for the day.
        val row = rows().single()
        assertEquals("closed", row.getString("status"))
        assertEquals("site-kantor", row.getString("siteId"))
        waitUntil { prefs.getString("end", null) == null }
    }

    @Test
    fun outsideEverySiteTheServerAsksForANoteAndTheNoteClocksIn() {
        // A fix outside every seeded site.
        val main = beranda("rina@sml.example", "rina-staf-2024", -7.30, 112.80)
        punch(main, "Clock In")
        // The note dialog is recognised as a showing AlertDialog that contains an EditText.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && views(it.window!!.decorView).any { v -> v is EditText } } == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("Rumah pelanggan")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { main.texts().any { it.contains("Rumah pelanggan") } }
        // The typed note becomes the row's siteName.
        assertEquals("Rumah pelanggan", rows().single().getString("siteName"))
    }

    @Test
    fun offlineThePunchIsQueuedAndTheWorkerSendsItWhenTheNetworkIsBack() {
        val main = beranda("rina@sml.example", "rina-staf-2024", -7.2576, 112.7522)
        punch(main, "Clock In")
        // "(sekarang)" marks the open session; waiting for it means Clock In reached the server
        // before the network is cut.
        waitUntil { main.texts().any { it.endsWith("(sekarang)") } }
        network(false)
        punch(main, "Clock Out")
        waitUntil { "Belum Clock In" in main.texts() }
        assertTrue(main.texts().any { it.startsWith("Offline") })
        assertTrue(main.texts().none { it.endsWith("(sekarang)") })
        network(true)
        // The worker is enqueued by hand as a one-time request and followed by its id until it
        // finishes.
        val request = OneTimeWorkRequest.Builder(OfflinePunchWorker::class.java).build()
        WorkManager.getInstance(app).enqueue(request)
        waitUntil { WorkManager.getInstance(app).getWorkInfoById(request.id).get().state.isFinished }
        assertEquals(0, OfflinePunchQueue.queueSize(app))
        assertEquals("closed", rows().single().getString("status"))
    }

    @Test
    fun anOrganisationThatRequiresAFaceGoesThroughTheFaceCheck() {
        // This account's organisation requires a face; its fix falls inside the site named below.
        val main = beranda("dewi@kbr.example", "dewi-staf-2024", -7.1566, 112.6555)
        // Clock In starts the face screen for the card's result (the sign-in's own start of the main screen is skipped).
        fun faceStart(): org.robolectric.shadows.ShadowActivity.IntentForResult {
            punch(main, "Clock In")
            var found: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
            waitUntil {
                // Drains the started-for-result intents until one targets FaceCaptureActivity.
                // Intents passed over along the way are discarded, and the search is retried on
                // each poll.
                found = generateSequence { shadowOf(main).nextStartedActivityForResult }
                    .firstOrNull { it.intent.component?.className == FaceCaptureActivity::class.java.name }
                found != null
            }
            return found!!
        }
        // The face screen itself: consent given, no front camera opens here, so it ends with its error, which the card shows.
        val first = faceStart()
        // Camera permission is granted before the face screen is built from the very intent the
        // main screen started.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = Robolectric.buildActivity(FaceCaptureActivity::class.java, first.intent).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { screen.isFinishing }
        // Hands the face screen's own result code and intent to the main screen, as the system
        // would when it finishes.
        shadowOf(main).receiveResult(first.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        waitUntil { "Kamera depan tidak dapat dibuka." in main.texts() }

        val started = faceStart()
        assertEquals("in", started.intent.getStringExtra(FaceCaptureActivity.EXTRA_ACTION))
        // The failed face check created no attendance row.
        assertTrue(rows().isEmpty())

        // What FaceCaptureActivity hands back once the verifier has read the photo.
        var face: String? = null
        // face is read right after verify without any wait, so this relies on onDone having run by
        // the time verify returns.
        FaceVerifier.listener = object : FaceVerifier.FaceVerifyListener {
            override fun onReady() {}
            override fun onDone(json: String) { face = json }
            override fun onFail(message: String) {}
            override fun onRetry(message: String) {}
        }
        FaceVerifier.preload(app)
        FaceVerifier.verify("data:image/jpeg;base64,/9j/4AAQSkZJRgABAQ")
        // The verifier's JSON goes back under EXTRA_FACE with RESULT_OK, just as
        // FaceCaptureActivity would return it.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(FaceCaptureActivity.EXTRA_FACE, face))
        waitUntil { main.texts().any { it.startsWith("Clock In ") && it.contains("Proyek Jembatan Gresik") } }
        assertEquals("open", rows().single().getString("status"))
    }

    @Test
    fun withoutAKeystoreNoFaceIsWrittenToPlainPreferences() {
        // With the AndroidKeyStore provider removed, any key the vault tries to create cannot be
        // made.
        Security.removeProvider("AndroidKeyStore")
        try {
            FaceVerifier.preload(app)
            FaceVerifier.verify("data:image/jpeg;base64,/9j/4AAQSkZJRgABAQ")
            // The vault's preferences must stay empty.
            assertEquals(emptyMap<String, Any?>(), app.getSharedPreferences("sml_face_vault", Context.MODE_PRIVATE).all)
        } finally {
            // Reinstalls the keystore stub even if the assertion failed, so tests that run later
            // in this JVM still have a keystore.
            AndroidKeyStoreStub.install()
        }
    }
}
