/*
 * Legacy tracking and sync against the web-app stub, with VPS mode off and budi signed in: fixes on
 * the location shadow become trace rows that reach the stub as a batch and are marked synced; the
 * recap worker builds the day's minutes and meets the licence lock on its config check, so none is
 * sent; the heartbeat reaches the stub; the watchdog and the periodic worker restart a stale service.
 */
package com.velsania.smltrack.service

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.velsania.aplikasi.vps.BackendModeStore
import com.velsania.smltrack.data.AppDatabase
import com.velsania.smltrack.data.TraceLogEntity
import com.velsania.smltrack.network.BackendClient
import com.velsania.smltrack.network.ClientServerUrl
import com.velsania.smltrack.sync.DailyRecapSyncWorker
import com.velsania.smltrack.sync.PeriodicLocationWorker
import com.velsania.smltrack.sync.RemoteHeartbeatWorker
import com.velsania.smltrack.util.GeofenceArea
import com.velsania.smltrack.util.GeofenceManager
import com.velsania.smltrack.util.LatLng
import com.velsania.smltrack.util.SessionManager
import com.velsania.stubs.StubServer
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.annotation.Config
import security.EmulatorSecurityChecker

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LegacyTrackingTest {
    @get:Rule val server = StubServer()

    private val context: Application = RuntimeEnvironment.getApplication()
    private val session get() = SessionManager(context)
    private val traces get() = AppDatabase.getInstance(context).traceLogDao()

    @Before
    fun signInLegacy() {
        BackendModeStore.disableVps(context)
        ClientServerUrl.save(context, "https://script.google.com/macros/s/AKfycbSmlTrackStub/exec")
        // SmlTrackApplication's part; the tests run on a plain Application.
        BackendClient.initialize(context)
        session.setToken("client-session-budi")
        session.setUsername("budi")
        session.setTrackingEnabled(true)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A test app before this one may have left its WorkManager behind.
        dropWorkManager()
        WorkManager.initialize(context, Configuration.Builder().build())
    }

    /** WorkManager keeps its instance in statics; each test's app needs its own. */
    private fun dropWorkManager() = listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    @After
    fun closeSingletons() {
        WorkManager.getInstance(context).cancelAllWork()
        dropWorkManager()
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /** Runs the main looper until [done] holds, for at most ten seconds. */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun run(worker: Class<out ListenableWorker>): WorkInfo.State {
        val request = OneTimeWorkRequest.Builder(worker).build()
        val manager = WorkManager.getInstance(context)
        manager.enqueue(request)
        var state = WorkInfo.State.ENQUEUED
        await { manager.getWorkInfoById(request.id).get().state.also { state = it }.isFinished }
        return state
    }

    private fun stubLog(action: String): List<JSONObject> {
        val log = JSONArray(StubServer.hook("legacy_log"))
        return (0 until log.length()).map(log::getJSONObject).filter { it.optString("action") == action }
    }

    /** The shadow drops fixes closer than the 60 s request interval, so they are 61 s apart. */
    private fun fix(i: Int, lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 8f
        time = System.currentTimeMillis() - (3 - i) * 61_000L
        elapsedRealtimeNanos = (1 + i * 61) * 1_000_000_000L
    }

    @Test
    fun fixesBecomeTraceRowsUploadedAsABatchAndTrackingStopsWhenSwitchedOff() {
        // The area config_status would send, were the licence active.
        GeofenceManager(context).saveAreas(listOf(GeofenceArea("P-1", "Gudang Sidoarjo", listOf(
            LatLng(-7.4471, 112.7176), LatLng(-7.4471, 112.7190), LatLng(-7.4485, 112.7190), LatLng(-7.4485, 112.7176)
        ), listOf("budi"))))
        // The recap worker's config check would set the lock (the stub's licence has ended), which
        // holds uploads back: here it waits a day, and the service's KEEP leaves it so.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("daily_recap_sync", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(DailyRecapSyncWorker::class.java, 1, TimeUnit.HOURS).setInitialDelay(1, TimeUnit.DAYS).build())
        val controller = Robolectric.buildService(LocationTrackingService::class.java).create().startCommand(0, 1)
        val locations = shadowOf(context.getSystemService(LocationManager::class.java))
        listOf(-7.4478 to 112.7183, -7.4400 to 112.7200, -7.4300 to 112.7250).forEachIndexed { i, (lat, lng) ->
            locations.simulateLocation(fix(i, lat, lng))
        }
        await { runBlocking { traces.getLatestForOwner("budi", 10).size } == 3 }
        // A fix stored while an upload runs waits for a later health tick, once a minute.
        await {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
            runBlocking { traces.getUnsyncedCountForOwner("budi") } == 0
        }

        val rows = runBlocking { traces.getLatestForOwner("budi", 10) }
        assertEquals(listOf("P-1", null, null), rows.sortedBy { it.id }.map { it.projectId })
        val sent = stubLog("trace_batch").filter { it.getString("owner") == "budi" }
            .flatMap { batch -> batch.getJSONArray("points").let { p -> (0 until p.length()).map { p.getJSONObject(it).getString("idempotency_key") } } }
        assertEquals(rows.map { it.pointId }.sorted(), sent.sorted())
        listOf("periodic_location_backup", "trace_log_sync").forEach {
            assertTrue(it, WorkManager.getInstance(context).getWorkInfosForUniqueWork(it).get().isNotEmpty())
        }
        assertTrue(System.currentTimeMillis() - session.getLastHeartbeatMillis() < 120_000)

        session.setTrackingEnabled(false)
        controller.startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun recapWorkerBuildsTheDaysMinutesAndMeetsTheLicenceLock() {
        val zone = ZoneId.of("Asia/Jakarta")
        val start = maxOf(Instant.now().minusSeconds(180), LocalDate.now(zone).atStartOfDay(zone).toInstant().plusSeconds(1))
        // Standing, then 1.5 km in a minute, then standing: one minute unknown, one driving.
        listOf(0L to -6.2, 60L to -6.2, 120L to -6.2135).forEachIndexed { i, (offset, lat) ->
            runBlocking {
                traces.insert(TraceLogEntity(latitude = lat, longitude = 106.8, accuracy = 8f, altitude = 0.0, heading = 0f,
                    speed = 0f, timestamp = start.plusSeconds(offset).toString(), deviceId = "D", pointId = "p$i", ownerUsername = "budi"))
            }
        }

        assertEquals(WorkInfo.State.SUCCEEDED, run(DailyRecapSyncWorker::class.java))

        val recap = runBlocking { AppDatabase.getInstance(context).dailyRecapDao().getUnsyncedForOwner("budi") }.single()
        assertEquals(LocalDate.now(zone).toString(), recap.date)
        assertEquals(listOf(0L, 1L, 1L), listOf(recap.fieldMinutes, recap.drivingMinutes, recap.unknownMinutes))
        // The stub's licence has ended: the config check sets the lock, tracking goes off, no
        // geofences arrive and the recap stays on the phone.
        assertTrue(stubLog("daily_recap").isEmpty())
        assertTrue(EmulatorSecurityChecker.isSupported(context))
        assertFalse(session.getTrackingEnabled())
        assertNull(session.getConfigVersion())
    }

    @Test
    fun heartbeatReachesTheStub() {
        assertEquals(WorkInfo.State.SUCCEEDED, run(RemoteHeartbeatWorker::class.java))
        val beat = stubLog("heartbeat").single()
        assertEquals("budi", beat.getString("username"))
        assertEquals(session.getOrCreateDeviceId(context), beat.getString("deviceId"))
        assertTrue(session.getLastRemoteHeartbeatMillis() > 0)
    }

    @Test
    fun watchdogAndPeriodicWorkerRestartAStaleService() {
        val app = shadowOf(context)
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

        session.setLastHeartbeatMillis(System.currentTimeMillis() - 60_000)
        WatchdogReceiver().onReceive(context, Intent())
        assertNull(app.nextStartedService)
        assertNotNull(alarms.peekNextScheduledAlarm())

        session.setLastHeartbeatMillis(System.currentTimeMillis() - 300_000)
        WatchdogReceiver().onReceive(context, Intent())
        assertEquals(LocationTrackingService::class.java.name, app.nextStartedService.component?.className)

        assertEquals(WorkInfo.State.SUCCEEDED, run(PeriodicLocationWorker::class.java))
        assertEquals(LocationTrackingService.ACTION_RECOVER_STALE_GPS, app.nextStartedService.action)

        // Tracking switched off ends the chain: nothing starts and the alarm is gone.
        session.setTrackingEnabled(false)
        WatchdogReceiver().onReceive(context, Intent())
        assertNull(app.nextStartedService)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun bootBroadcastRestartsLegacyTracking() {
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(LocationTrackingService::class.java.name, shadowOf(context).nextStartedService.component?.className)
        assertNotNull(shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }
}
