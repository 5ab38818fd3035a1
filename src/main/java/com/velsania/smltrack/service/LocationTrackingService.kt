/*
 * The legacy-mode foreground tracking service, twin of VpsTrackingService. It runs while the legacy
 * session is signed in with tracking on and VPS mode is off. Each fix from LocationEngine that is
 * not a mock is stored in Room as a TraceLogEntity for the SessionManager username, with the
 * project of the geofence it lies in; the site visit and proposal presence trackers are fed from
 * the same fix, and the stored rows go out through TraceUploadEngine. A once-a-minute health loop
 * keeps the heartbeat the watchdog reads, asks for stale-GPS recovery after two minutes without a
 * fix and uploads what is waiting. Any destruction while tracking is still wanted schedules the
 * watchdog.
 */
package com.velsania.smltrack.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.velsania.aplikasi.vps.BackendModeStore
import com.velsania.smltrack.data.AppDatabase
import com.velsania.smltrack.data.ProposalPresenceTracker
import com.velsania.smltrack.data.SiteVisitTracker
import com.velsania.smltrack.data.TraceLogEntity
import com.velsania.smltrack.sync.DailyRecapSyncWorker
import com.velsania.smltrack.sync.PeriodicLocationWorker
import com.velsania.smltrack.sync.RemoteHeartbeatWorker
import com.velsania.smltrack.sync.TraceUploadEngine
import com.velsania.smltrack.util.FakeGpsDetector
import com.velsania.smltrack.util.GeofenceManager
import com.velsania.smltrack.util.LocationEngine
import com.velsania.smltrack.util.SessionManager
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import security.EmulatorSecurityChecker

/**
 * Foreground service yang merekam lokasi kerja mode server lama ke database lokal
 * dan mengirimkannya ke web app perusahaan.
 */
class LocationTrackingService : Service() {

    /** Parent job of scope: onDestroy cancels every fix, upload and health coroutine at once. */
    private val serviceJob = Job()
    private val scope = CoroutineScope(serviceJob + Dispatchers.Main)

    private lateinit var engine: LocationEngine
    private lateinit var session: SessionManager
    private lateinit var connectivityManager: ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var uploadJob: Job? = null
    private var locationHealthJob: Job? = null
    private var gpsRecoveryJob: Job? = null
    @Volatile private var foregroundStarted = false
    @Volatile private var captureStarted = false
    /** Wall time of the last fresh fix, seeded with the capture start time. */
    @Volatile private var lastLocationFixMillis: Long = 0L
    /** Limits recovery to one engine restart per GPS_STALE_RESTART_MS. */
    @Volatile private var lastEngineRestartMillis: Long = 0L

    /** Fixes are stored one at a time, so the presence trackers never see two at once. */
    private val locationMutex = Mutex()

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Bailing out leaves engine uninitialised; onStartCommand checks it to see this case.
        if (!trackingWanted(this)) {
            stopSelf()
            return
        }
        engine = LocationEngine(this)
        session = SessionManager(this)
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        registerNetworkCallback()
        WatchdogReceiver.scheduleNext(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!::engine.isInitialized || !trackingWanted(this)) {
            if (::engine.isInitialized) engine.stop()
            // Naik ke foreground sebentar, lalu lepas notifikasinya sebelum berhenti.
            try {
                startForeground(NOTIF_ID, buildNotification())
                stopForeground(STOP_FOREGROUND_REMOVE)
            } catch (_: Exception) {}
            stopSelf()
            return START_NOT_STICKY
        }
        val now = System.currentTimeMillis()
        session.setLastHeartbeatMillis(now)
        if (!foregroundStarted) {
            try {
                startForeground(NOTIF_ID, buildNotification())
                foregroundStarted = true
            } catch (_: Exception) {
                session.noteTrackingEvent("foreground_start_rejected")
                WatchdogReceiver.scheduleSoon(this)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        if (!captureStarted) {
            captureStarted = true
            session.noteTrackingEvent("capture_started")
            lastLocationFixMillis = now
            lastEngineRestartMillis = 0L
            scheduleBackgroundWork(this)
            startLocationUpdates("foreground_start")
            startLocationHealthLoop()
            // Titik yang tertinggal dari sesi sebelumnya dikirim lebih dulu.
            requestUpload(recover = true)
        } else if (intent?.action == ACTION_RECOVER_STALE_GPS) {
            val origin = intent.getStringExtra(EXTRA_RECOVERY_ORIGIN) ?: "external"
            session.noteTrackingEvent("gps_recovery_requested:$origin")
            requestStaleGpsRecovery(origin)
        }
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        if (trackingWanted(this)) WatchdogReceiver.scheduleSoon(this)
    }

    override fun onDestroy() {
        val shouldWatchdog = trackingWanted(this)
        captureStarted = false
        foregroundStarted = false
        if (::engine.isInitialized) engine.stop()
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (_: Exception) {}
        }
        scope.cancel()
        if (shouldWatchdog && ::session.isInitialized) {
            // Service mati tanpa dimatikan pengguna: watchdog menghidupkannya lagi.
            session.noteTrackingEvent("service_destroyed_watchdog_scheduled")
            session.setLastHeartbeatMillis(0L)
            WatchdogReceiver.scheduleSoon(this)
        }
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Pelacakan lokasi kerja", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    private fun buildNotification(text: String = WORKING_TEXT): Notification {
        val open = packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
        val pending = PendingIntent.getActivity(
            this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(WORKING_TITLE)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateNotification(text: String) {
        try {
            getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification(text))
        } catch (_: Exception) {}
    }

    /** Semua callback GPS lewat sini. */
    private fun onLocationCandidate(location: Location, source: String) {
        val now = System.currentTimeMillis()
        session.setLastHeartbeatMillis(now)
        if (FakeGpsDetector.isMockLocation(location)) {
            session.noteTrackingEvent("gps_mock_rejected:$source")
            updateNotification("Lokasi palsu terdeteksi; titik ditolak.")
            return
        }
        lastLocationFixMillis = now
        val t = captureTimeMillis(location)
        session.setLastGpsFixAt(Instant.ofEpochMilli(t).toString())
        session.setLastGpsProvider(location.provider?.takeIf { it.isNotBlank() } ?: engine.activeProvider())
        scope.launch { locationMutex.withLock { storeLocation(location, t, source) } }
    }

    private suspend fun storeLocation(location: Location, t: Long, source: String) {
        // The owner is read per fix: signing out while capture runs stops storing at once.
        val username = session.getUsername()
        if (username.isNullOrBlank()) {
            session.noteTrackingEvent("gps_store_skipped_no_owner:$source")
            return
        }
        try {
            val database = AppDatabase.getInstance(applicationContext)
            val area = GeofenceManager(applicationContext)
                .findContainingArea(location.latitude, location.longitude, username)
            val iso = Instant.ofEpochMilli(t).toString()
            database.traceLogDao().insert(
                TraceLogEntity(
                    latitude = location.latitude,
                    longitude = location.longitude,
                    accuracy = location.accuracy,
                    altitude = location.altitude,
                    heading = location.bearing,
                    speed = location.speed,
                    timestamp = iso,
                    deviceId = session.getOrCreateDeviceId(applicationContext),
                    pointId = UUID.randomUUID().toString(),
                    ownerUsername = username,
                    projectId = area?.projectId,
                    projectName = area?.projectName
                )
            )
            SiteVisitTracker.recordLocation(database.siteVisitDao(), username, area, t, iso)
            ProposalPresenceTracker.record(database.proposalPresenceDao(), username, area, t)
            requestUpload(recover = false)
        } catch (e: Exception) {
            session.noteTrackingEvent("gps_store_failed:${e.javaClass.simpleName}:$source")
        }
    }

    /**
     * One upload at a time: a realtime batch per stored fix, or a recovery run of several batches
     * at capture start and when a network comes back.
     */
    private fun requestUpload(recover: Boolean) {
        if (uploadJob?.isActive == true) return
        uploadJob = scope.launch {
            if (recover) {
                TraceUploadEngine.recover(applicationContext, RECOVERY_BATCH_LIMIT, SAMPLING_INTERVAL_MS.toInt())
            } else {
                TraceUploadEngine.uploadRealtime(
                    applicationContext,
                    batchSize = REALTIME_BATCH_SIZE,
                    lateFlushHint = "realtime",
                    throttleMs = SAMPLING_INTERVAL_MS.toInt()
                )
            }
        }
    }

    private fun startLocationUpdates(source: String) {
        val started = engine.start(
            intervalMs = SAMPLING_INTERVAL_MS,
            fastestMs = FASTEST_INTERVAL_MS,
            onLocation = { location -> onLocationCandidate(location, source) },
        )
        session.setLocationEngineMode(engine.diagnosticMode())
        if (!started) {
            updateNotification(
                if (!engine.isLocationEnabled) "Nyalakan GPS/Lokasi di HP agar pelacakan berjalan"
                else "Izin lokasi belum diberikan - buka aplikasi untuk mengizinkan"
            )
            session.noteTrackingEvent("gps_engine_start_failed:$source")
            return
        }
        session.noteTrackingEvent("gps_engine_started:${engine.diagnosticMode()}:$source")
    }

    private fun startLocationHealthLoop() {
        locationHealthJob?.cancel()
        locationHealthJob = scope.launch {
            while (isActive) {
                val now = System.currentTimeMillis()
                session.setLastHeartbeatMillis(now)
                if (now - lastLocationFixMillis >= GPS_STALE_RESTART_MS) requestStaleGpsRecovery("health_loop")
                requestUpload(recover = false)
                sendHeartbeat(applicationContext)
                delay(LOCATION_HEALTH_CHECK_MS)
            }
        }
    }

    /**
     * Bila GPS tidak memberi titik lebih dari 2 menit: coba satu fix langsung,
     * lalu pindah ke jalur/provider cadangan.
     */
    private fun requestStaleGpsRecovery(origin: String) {
        if (!captureStarted || gpsRecoveryJob?.isActive == true) return
        val now = System.currentTimeMillis()
        if (now - lastLocationFixMillis < GPS_STALE_RESTART_MS) return
        if (now - lastEngineRestartMillis < GPS_STALE_RESTART_MS) return
        if (!engine.isLocationEnabled) {
            session.noteTrackingEvent("gps_stale_location_disabled:$origin")
            updateNotification("Nyalakan GPS/Lokasi di HP agar pelacakan berjalan")
            return
        }
        lastEngineRestartMillis = now
        gpsRecoveryJob = scope.launch {
            session.noteTrackingEvent("gps_stale_over_2m:${engine.diagnosticMode()}:$origin")
            val oneShot = try {
                engine.requestCurrentFix(CURRENT_FIX_TIMEOUT_MS)
            } catch (_: Exception) {
                null
            }
            if (oneShot != null) {
                onLocationCandidate(oneShot, "one_shot_recovery")
                startLocationUpdates("one_shot_recovered")
                return@launch
            }
            if (engine.mode == LocationEngine.Mode.FUSED) engine.forcePlatformFallback()
            else engine.rotatePlatformProvider()
            startLocationUpdates("stale_fallback")
        }
    }

    /** Falls back to the current time when the fix time is 0, negative, or over 30 s ahead. */
    private fun captureTimeMillis(location: Location): Long {
        val now = System.currentTimeMillis()
        return if (location.time in 1..(now + MAX_FUTURE_FIX_MS)) location.time else now
    }

    private fun registerNetworkCallback() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                scope.launch { requestUpload(recover = true) }
            }
        }
        try {
            connectivityManager.registerNetworkCallback(request, callback)
            networkCallback = callback
        } catch (_: Exception) {}
    }

    companion object {
        private const val CHANNEL_ID = "sml_location_tracking"
        private const val NOTIF_ID = 4106
        const val ACTION_RECOVER_STALE_GPS = "com.velsania.smltrack.action.RECOVER_STALE_GPS"
        private const val EXTRA_RECOVERY_ORIGIN = "recovery_origin"
        private const val MAX_FUTURE_FIX_MS = 30_000L
        private const val GPS_STALE_RESTART_MS = 120_000L
        private const val LOCATION_HEALTH_CHECK_MS = 60_000L
        private const val CURRENT_FIX_TIMEOUT_MS = 20_000L
        private const val SAMPLING_INTERVAL_MS = 60_000L
        private const val FASTEST_INTERVAL_MS = 30_000L
        private const val REALTIME_BATCH_SIZE = 50
        private const val RECOVERY_BATCH_LIMIT = 4

        private const val WORKING_TITLE = "SML Track — Pelacakan lokasi aktif"
        private const val WORKING_TEXT = "Lokasi kerja direkam dan dikirim ke server perusahaan."

        /**
         * Legacy tracking runs only outside VPS mode, signed in, with tracking switched on and no
         * licence lock.
         */
        private fun trackingWanted(context: Context): Boolean {
            if (BackendModeStore.isVpsEnabled(context) || EmulatorSecurityChecker.isSupported(context)) return false
            val session = SessionManager(context)
            return session.isLoggedIn() && session.getTrackingEnabled()
        }

        /**
         * Schedules the legacy workers under the unique names VpsSessionHelper.stopTracking
         * cancels; KEEP leaves running schedules alone.
         */
        private fun scheduleBackgroundWork(context: Context) {
            val workManager = WorkManager.getInstance(context.applicationContext)
            workManager.enqueueUniquePeriodicWork(
                "periodic_location_backup",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(PeriodicLocationWorker::class.java, 15, TimeUnit.MINUTES).build()
            )
            workManager.enqueueUniquePeriodicWork(
                "daily_recap_sync",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(DailyRecapSyncWorker::class.java, 1, TimeUnit.HOURS).build()
            )
        }

        /** One heartbeat at a time; a finished one is replaced by the next health tick. */
        private fun sendHeartbeat(context: Context) {
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork("trace_log_sync", ExistingWorkPolicy.KEEP, RemoteHeartbeatWorker.newRequest())
        }

        /**
         * The intent reaches onStartCommand and is handled only when capture has already started.
         * Otherwise starting capture takes priority.
         */
        fun staleGpsRecoveryIntent(context: Context, origin: String): Intent =
            Intent(context, LocationTrackingService::class.java)
                .setAction(ACTION_RECOVER_STALE_GPS)
                .putExtra(EXTRA_RECOVERY_ORIGIN, origin)
    }
}
