/*
 * VPS background work against the stub server, joined as the app joins it: after Clock In,
 * VpsTracking.sync starts VpsTrackingService, fixes set on the location shadow reach the server as
 * points, Clock Out stops the service and VpsFlushWorker drains the queue; a boot broadcast and the
 * watchdog (old heartbeat only) restart the service; VpsNoticeWorker and a push message post their
 * notifications.
 */
package com.velsania.smltrack.vps

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.messaging.RemoteMessage
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.service.BootReceiver
import com.velsania.smltrack.ui.PesanActivity
import com.velsania.smltrack.util.SessionManager
import com.velsania.stubs.StubServer
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class VpsBackgroundTest {
    @get:Rule val server = StubServer()

    /**
     * The notifications getter re-reads the shadow on every access, so it sees notifications
     * posted since the last read.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val api = VpsApi(context)
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /** WorkManager keeps its instance in statics; each test's app starts its own on demand. */
    @Before @After fun dropWorkManager() = listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        // getDeclaredField throws if a field by that name does not exist, which would fail every
        // test at setup.
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    @Before fun signInRina() = runBlocking {
        PesanActivity.setActive(false) // a Pesan screen left open by an earlier test would mute notices
        val store = VpsSessionStore(context)
        val login = JSONObject().put("email", "rina@sml.example").put("password", "rina-staf-2024")
        // The login call is unauthenticated. After the session is saved, /v1/me runs as this
        // account, and its first organisation is selected for every later call.
        store.saveSession(api.post("/v1/login", login, authenticated = false).getJSONObject("data"))
        store.selectOrganization(api.get("/v1/me").getJSONObject("data").getJSONArray("organizations").getJSONObject(0))
        // Only fine location and notifications are granted, not background location.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun punch(action: String) = runBlocking {
        // Each punch sends a new random UUID, so no two punches share that value.
        api.post("/v1/attendance", JSONObject().put("action", action).put("siteId", "site-kantor"), UUID.randomUUID().toString())
    }

    private fun fix(lat: Double, at: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 112.7521; accuracy = 8f; time = at
        // elapsedRealtimeNanos is set from the current clock so the fix is not old. The explicit
        // time lets the two fixes be set 1 ms apart.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** Lets the main looper and the background calls run until [done] or 10 s pass. */
    private fun runUntil(done: () -> Boolean) {
        // 10_000_000_000 ns is the 10 s limit. The loop returns quietly on timeout, which is why
        // each call is followed by an assertion.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!done() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives the background threads time to run between idles of the main
            // looper.
            Thread.sleep(20)
        }
    }

    /**
     * generateSequence stops at the first null, and any() stops at the first match. Intents after
     * that match stay queued.
     */
    private fun startedTracking(): Boolean = generateSequence { shadowOf(context).nextStartedService }
        .any { it.component?.className == VpsTrackingService::class.java.name }

    /** Tells the network callbacks (WorkManager's among them) that a validated network is up. */
    private fun networkIsUp() {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // Each registered callback is invoked by hand with the validated capabilities.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, caps) }
    }

    @Test
    fun clockInStartsTrackingFixesReachServerAndClockOutDrainsQueue() {
        val locations = shadowOf(context.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        punch("in")
        assertTrue(runBlocking { VpsTracking.sync(context) }.active)
        // This takes the first started-service intent with no action, skipping any others in the
        // queue.
        val started = generateSequence { shadowOf(context).nextStartedService }.first { it.action == null }
        assertEquals(VpsTrackingService::class.java.name, started.component?.className)
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1.
        val service = Robolectric.buildService(VpsTrackingService::class.java, started).create().startCommand(0, 1)

        // The first fix is uploaded at once; the second, 10 m on, waits in the queue (still, throttled).
        val now = System.currentTimeMillis()
        locations.simulateLocation(fix(-7.2575, now))
        runUntil { SessionManager(context).lastTraceAcknowledgedAt != null }
        assertEquals(0, VpsTracking.pending(context))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)) // the 60 s update interval
        // The latitude moves by 0.00009°, about 10 m at roughly 111 km per degree. The report
        // checks that distance at the end.
        locations.simulateLocation(fix(-7.25759, now + 1))
        runUntil { VpsTracking.pending(context) == 1 }
        assertEquals(1, VpsTracking.pending(context))

        while (System.currentTimeMillis() < now + 1_500) Thread.sleep(50) // the server keeps whole seconds
        punch("out")
        VpsTracking.stop(context)
        service.destroy()
        // networkIsUp runs on every pass, because WorkManager may register its network callback
        // after the first pass.
        runUntil { networkIsUp(); VpsTracking.pending(context) == 0 } // WorkManager's callback may come late
        assertEquals(0, VpsTracking.pending(context))
        // The query's from and to dates are taken in the Asia/Jakarta zone, so they name the same
        // day as the session.
        val today = LocalDate.now(ZoneId.of("Asia/Jakarta"))
        val row = runBlocking { api.get("/v1/reports/attendance?from=$today&to=$today&userId=u-rina") }
            .getJSONObject("data").getJSONArray("rows").getJSONObject(0)
        assertEquals("gps", row.getString("distanceSource"))
        assertEquals(10, row.getInt("distanceM"))
    }

    @Test
    fun bootAndStaleWatchdogRestartTrackingForAnOpenSession() {
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        punch("in")
        runBlocking { VpsTracking.sync(context) }
        // count() drains the started-service queue, so startedTracking below sees only the starts
        // that come after it.
        generateSequence { shadowOf(context).nextStartedService }.count()

        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(startedTracking())

        val session = SessionManager(context)
        session.setLastHeartbeatMillis(System.currentTimeMillis())
        VpsWatchdogReceiver().onReceive(context, Intent())
        // A heartbeat from just now must leave the service alone. The next heartbeat, 5 minutes
        // old, must trigger a restart.
        assertEquals(false, startedTracking())
        session.setLastHeartbeatMillis(System.currentTimeMillis() - 5 * 60_000L)
        VpsWatchdogReceiver().onReceive(context, Intent())
        assertTrue(startedTracking())
    }

    @Test
    fun noticeWorkerAndPushPostTheirNotifications() {
        val work = OneTimeWorkRequest.Builder(VpsNoticeWorker::class.java).build()
        WorkManager.getInstance(context).enqueue(work)
        // get() blocks on the future for the work info. The loop ends once the worker reaches a
        // finished state.
        runUntil { WorkManager.getInstance(context).getWorkInfoById(work.id).get()?.state?.isFinished == true }
        // "android.text" is the extras key for a notification's main text.
        val texts = { notifications.map { it.extras.getCharSequence("android.text").toString() } }
        runUntil { texts().isNotEmpty() }
        assertTrue(texts().toString(), texts().any { it.contains("jangan lupa laporan harian") })

        val push = Robolectric.buildService(PushService::class.java).create().get()
        // The message is built from a Bundle holding only a body entry. The notification must show
        // that body.
        push.onMessageReceived(RemoteMessage(Bundle().apply { putString("body", "Rapat jam 3 sore") }))
        assertTrue(texts().toString(), texts().any { it.contains("Rapat jam 3 sore") })
    }
}
