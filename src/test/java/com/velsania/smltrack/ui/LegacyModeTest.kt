/*
 * Legacy mode (BackendModeStore.disableVps) through its screens against the stub web app and the
 * stub legacy server: the launcher sends a signed-out user to LoginActivity, which takes only the
 * web-app URL, shows the server's message for a wrong password and signs in to the main screen,
 * whose tabs open only legacy screens; the legacy Beranda sums up today's points with the last
 * known location, and its config check meets the ended licence of the stub's company: the lock
 * screen shows at once, tracking stops and the slide does nothing; "PERIKSA KEMBALI" and a
 * heartbeat's "ok" keep the lock; a work-location proposal with its photo reaches the web app; a
 * report created appears in the list and its detail; the schedules are listed.
 */
package com.velsania.smltrack.ui

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.velsania.aplikasi.vps.BackendModeStore
import com.velsania.smltrack.R
import com.velsania.smltrack.data.AppDatabase
import com.velsania.smltrack.data.TraceLogEntity
import com.velsania.smltrack.model.BackendHeartbeatRequest
import com.velsania.smltrack.network.BackendClient
import com.velsania.smltrack.service.LocationTrackingService
import com.velsania.smltrack.ui.view.SwipeTrackingView
import com.velsania.smltrack.util.GeofenceArea
import com.velsania.smltrack.util.GeofenceManager
import com.velsania.smltrack.util.LatLng
import com.velsania.smltrack.util.SessionManager
import com.velsania.stubs.ImageDecoderFdShadow
import com.velsania.stubs.selectTab
import com.velsania.stubs.StubServer
import com.velsania.stubs.texts
import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import security.EmulatorSecurityChecker
import com.velsania.stubs.waitUntil
import com.velsania.stubs.views

/**
 * Every test runs in legacy mode and, except the first, signs in as budi through the real
 * LoginActivity. Screens are built one at a time, and the intents they start are read from
 * Robolectric's queue.
 */
@RunWith(RobolectricTestRunner::class)
class LegacyModeTest {
    @get:Rule val server = StubServer()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This value begins with the prefix the login screen demands, and the stub answers at it.
     */
    private val webApp = "https://script.google.com/macros/s/AKfycbSmlTrackStub/exec"

    @Before
    fun legacyMode() = BackendModeStore.disableVps(app)

    // getInstance keeps one database per process; the next test class starts from a closed one.
    @After
    fun closeDatabase() {
        // The field is static, so get and set take a null receiver. close is skipped when no test
        // in the class opened the database.
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /**
     * This throws if the adapter is still null, which is why callers first wait for a row count or
     * a non-null adapter.
     */
    private fun ListView.rows() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    /**
     * nextStartedActivity removes the intent it returns, so each call consumes one started
     * activity. It gives null when none is queued.
     */
    private fun nextActivity() = shadowOf(app).nextStartedActivity?.component?.className

    /**
     * The login screen returns right after the click; callers poll for the outcome.
     */
    private fun login(url: String, username: String, password: String): LoginActivity {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.serverUrlInput).setText(url)
        screen.findViewById<EditText>(R.id.usernameInput).setText(username)
        screen.findViewById<EditText>(R.id.passwordInput).setText(password)
        screen.findViewById<View>(R.id.loginButton).performClick()
        return screen
    }

    private fun signIn() {
        val screen = login(webApp, "budi", "budi-lapangan-1")
        waitUntil { screen.isFinishing }
        // This consumes the MainActivity intent that sign-in starts, so later nextActivity calls
        // see only what the test triggers.
        nextActivity()
    }

    @Test
    fun signedOutUserSignsInWithTheWebAppUrlAndReachesTheMainScreen() {
        // With no session, MainActivity starts LoginActivity; let throws away the activity and
        // keeps only the class name.
        assertEquals(LoginActivity::class.java.name, Robolectric.buildActivity(MainActivity::class.java).setup().get().let { nextActivity() })
        val other = login("https://example.com/macros/s/AKfycbSmlTrackStub/exec", "budi", "budi-lapangan-1")
        // This is checked without waiting, so the refusal of a foreign URL happens on the click
        // itself.
        assertTrue("Gunakan URL Web App Apps Script yang diawali https://script.google.com/macros/s/" in other.texts())
        val wrong = login(webApp, "budi", "salah")
        waitUntil { "Username atau password salah" in wrong.texts() }
        // A refused password leaves no saved session.
        assertFalse(SessionManager(app).isLoggedIn())

        val right = login(webApp, "budi", "budi-lapangan-1")
        waitUntil { right.isFinishing }
        assertEquals(MainActivity::class.java.name, nextActivity())
        assertEquals("Budi Hartono", SessionManager(app).personName)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(main.isFinishing)
        val tabs = views(main.window.decorView).filterIsInstance<TabLayout>().single()
        // Only these four tabs exist in legacy mode.
        assertEquals(listOf("Beranda", "Area", "Laporan", "Jadwal"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        main.selectTab("Laporan")
        // Selecting this tab starts a separate activity, which nextActivity then consumes.
        assertEquals(LaporanListActivity::class.java.name, nextActivity())
        main.selectTab("Jadwal")
        assertEquals(ScheduleListActivity::class.java.name, nextActivity())
    }

    @Test
    fun theLegacyHomeSummarisesTodaysPointsAndItsConfigCheckLocksTheAppAndTheSlide() {
        signIn()
        // The square covers latitudes -7.4485 to -7.4471 and longitudes 112.7176 to 112.719. The
        // points below, at (-7.4478, 112.7183), fall inside it.
        GeofenceManager(app).saveAreas(listOf(GeofenceArea("P-1", "Gudang Sidoarjo",
            listOf(LatLng(-7.4471, 112.7176), LatLng(-7.4471, 112.719), LatLng(-7.4485, 112.719), LatLng(-7.4485, 112.7176)))))
        val zone = ZoneId.of("Asia/Jakarta")
        val now = Instant.now()
        val dao = AppDatabase.getInstance(app).traceLogDao()
        // maxOf keeps the first point inside today. At 00:05 Jakarta time, now - 600 s would be
        // 23:55 yesterday, so midnight is used instead. Timestamps double as unique point ids.
        for (time in listOf(maxOf(now.minusSeconds(600), LocalDate.now(zone).atStartOfDay(zone).toInstant()), now.minusSeconds(1))) runBlocking {
            dao.insert(TraceLogEntity(latitude = -7.4478, longitude = 112.7183, accuracy = 6f, altitude = 0.0, heading = 0f, speed = 0f,
                timestamp = time.toString(), deviceId = "D", pointId = "$time", ownerUsername = "budi", projectId = "P-1", projectName = "Gudang Sidoarjo"))
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Tracking is on so the service has something to stop once the lock arrives.
        SessionManager(app).setTrackingEnabled(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The area name comes from the geofence containing the stored points.
        waitUntil { "Lokasi terakhir: Gudang Sidoarjo" in main.texts() }
        assertTrue(main.texts().any { it.contains("• Gudang Sidoarjo: ") && it.contains("• Di lapangan: ") })

        val slide = views(main.window.decorView).filterIsInstance<SwipeTrackingView>().single()
        // This sends touch events down at x = 0, then a move and an up at the full width, all at
        // half the height: a complete slide.
        fun swipe() = listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to slide.width.toFloat(), MotionEvent.ACTION_UP to slide.width.toFloat()).forEach { (action, x) ->
            slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, slide.height / 2f, 0))
        }
        // The config check meets the ended licence: the lock screen shows at once and the service stops.
        waitUntil { "Konfigurasi lokasi belum diperbarui." in main.texts() }
        // signIn has already drained its own intent, so this is the first activity MainActivity
        // started.
        assertEquals(LicenseExpiredActivity::class.java.name, nextActivity())
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        swipe()
        // After the lock, the slide leaves tracking off and starts no service.
        assertFalse(SessionManager(app).getTrackingEnabled())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun anEndedLicenceLocksTheAppAndCheckingAgainKeepsTheLock() {
        signIn()
        // The app's config check meets the company's ended licence.
        val answer = runBlocking { BackendClient.api.getConfigStatus(apiKey = "isi_kunci_legacy_Anda", username = "budi") }
        assertEquals("license_expired", answer.body()?.status)
        // The checker reports supported here, so the redirect that follows is tied to the licence
        // status above.
        assertTrue(EmulatorSecurityChecker.isSupported(app))
        // Building MainActivity runs its config check, which meets the expired status.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(LicenseExpiredActivity::class.java.name, nextActivity())

        val lock = Robolectric.buildActivity(LicenseExpiredActivity::class.java).setup().get()
        assertTrue("LISENSI PERUSAHAAN TELAH BERAKHIR" in lock.texts())
        // The stub still reports an expired licence, so checking again shows the message and the
        // lock stays.
        views(lock.window.decorView).first { it is TextView && it.text == "PERIKSA KEMBALI" }.performClick()
        waitUntil { "Lisensi belum aktif atau server belum dapat dihubungi." in lock.texts() }
        assertFalse(lock.isFinishing)
        assertTrue(EmulatorSecurityChecker.isSupported(app))
        // A heartbeat's "ok" is no licence check.
        assertEquals("ok", runBlocking { BackendClient.api.sendHeartbeat(BackendHeartbeatRequest("isi_kunci_legacy_Anda", username = "budi", deviceId = "D")) }.body()?.status)
        // enforce runs after the heartbeat, and the checker still reports supported.
        EmulatorSecurityChecker.enforce(app)
        assertTrue(EmulatorSecurityChecker.isSupported(app))
        // Back does not finish the lock screen.
        lock.onBackPressed()
        assertFalse(lock.isFinishing)
    }

    @Test
    @Config(shadows = [ImageDecoderFdShadow::class])
    fun aLocationProposalWithItsPhotoReachesTheWebApp() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = Robolectric.buildActivity(AddLocationActivity::class.java).setup().get()
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -7.4478; longitude = 112.7183; accuracy = 6f; time = System.currentTimeMillis()
        }
        // simulateLocation hands the fix to the location listeners the screen registered.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        waitUntil { screen.findViewById<TextView>(R.id.gpsText).text.startsWith("Titik GPS: -7") }

        screen.findViewById<View>(R.id.photoButton).performClick()
        // The photo button starts the camera for a result; its intent carries the output Uri.
        val camera = shadowOf(screen).nextStartedActivityForResult
        // The camera writes the photo where the screen's FileProvider address points.
        val target = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The file is rebuilt from the Uri's last segment under the cache's location_proposals
        // folder, which the screen's FileProvider path points to.
        val photo = File(app.cacheDir, "location_proposals/${target.lastPathSegment}")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        // The result carries no data, because the photo is read from the output Uri.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null)
        assertEquals("Foto bukti siap dikirim", screen.findViewById<TextView>(R.id.photoStatusText).text.toString())

        screen.findViewById<EditText>(R.id.nameInput).setText("Pos Satpam Timur")
        screen.findViewById<EditText>(R.id.noteInput).setText("Pos baru")
        screen.findViewById<View>(R.id.submitButton).performClick()
        waitUntil { screen.isFinishing }

        // legacy_log returns a JSON array of the requests the stub legacy server received. single
        // fails unless exactly one of them is a location proposal.
        val sent = JSONArray(StubServer.hook("legacy_log")).let { a -> (0 until a.length()).map(a::getJSONObject) }
            .single { it.optString("action") == "location_proposal" }
        assertEquals("Pos Satpam Timur", sent.getString("locationName"))
        assertEquals(-7.4478, sent.getDouble("latitude"), 1e-6)
        // The photo must arrive as non-empty Base64.
        assertTrue(Base64.getDecoder().decode(sent.getString("proofPhotoBase64")).isNotEmpty())
    }

    @Test
    fun aCreatedReportAppearsInTheListAndItsDetail() {
        signIn()
        val controller = Robolectric.buildActivity(LaporanListActivity::class.java).setup()
        val list = controller.get().findViewById<ListView>(R.id.listView)
        // The stub starts with one report.
        waitUntil { list.adapter?.count == 1 }
        assertEquals(listOf("Cek pagar gudang  [selesai]"), list.rows())

        controller.get().findViewById<View>(R.id.addButton).performClick()
        assertEquals(LaporanCreateActivity::class.java.name, nextActivity())
        val create = Robolectric.buildActivity(LaporanCreateActivity::class.java).setup().get()
        // The fields are taken in layout order: the first is the title, the second the body.
        val fields = views(create.window.decorView).filterIsInstance<EditText>()
        fields[0].setText("Lampu gudang mati")
        fields[1].setText("Dua lampu di lorong B perlu diganti.")
        views(create.window.decorView).first { it is TextView && it.text == "Kirim Laporan" }.performClick()
        waitUntil { create.isFinishing }

        // Pausing and resuming makes the list load again, which picks up the new report.
        controller.pause().resume()
        waitUntil { list.adapter?.count == 2 }
        assertEquals("Lampu gudang mati  [terkirim]", list.rows()[1])
        shadowOf(list).performItemClick(1)
        val detailIntent = shadowOf(app).nextStartedActivity
        // The detail screen is built from the captured intent, so whatever that intent carries
        // reaches it.
        val detail = Robolectric.buildActivity(LaporanDetailActivity::class.java, detailIntent).setup().get()
        waitUntil { "Dua lampu di lorong B perlu diganti." in detail.texts() }
        assertTrue("Lampu gudang mati" in detail.texts())
    }

    @Test
    fun theLegacySchedulesAreListed() {
        signIn()
        val screen = Robolectric.buildActivity(ScheduleListActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.listView)
        // Waiting for the adapter guards rows() from a null adapter. The row text joins title,
        // date and time, and place.
        waitUntil { list.adapter != null }
        assertEquals(listOf("Patroli gudang\n2024-05-06 08:00  •  Gudang Sidoarjo"), list.rows())
    }
}
