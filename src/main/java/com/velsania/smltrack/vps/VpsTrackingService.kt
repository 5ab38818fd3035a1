/*
 * Runs a foreground service that keeps location capture going while tracking is wanted and an
 * owner scope key exists. Every location callback goes through onLocationCandidate to
 * handleNewLocation, one at a time under locationMutex on a main-thread coroutine scope. There
 * each fix is checked for mock, missing owner and duplicates, logged to RouteLog, and fed to the
 * MotionDetector tracker; it is queued with VpsTracking only when the window check allows. A
 * once-a-minute health loop refreshes the heartbeat, starts stale-GPS recovery after two minutes
 * without a fresh fix, sends throttled uploads and polls messages. Server or auth outcomes set
 * intentionalStop so onDestroy does not reschedule the watchdog; any other destruction while
 * tracking is wanted schedules it.
 */
package com.velsania.smltrack.vps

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
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.ui.PesanActivity
import com.velsania.smltrack.ui.TrackerAccountActivity
import com.velsania.smltrack.util.FakeGpsDetector
import com.velsania.smltrack.util.LocationEngine
import com.velsania.smltrack.util.SessionManager
import java.time.Instant
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Foreground service yang merekam lokasi kerja dari Clock In sampai Clock Out
 * dan mengirimkannya ke peta tim.
 */
class VpsTrackingService : Service() {

    /**
     * Parent job of scope: the single scope.cancel() in onDestroy cancels every child, including
     * upload, health, recovery, message and per-fix handling coroutines.
     */
    private val serviceJob = Job()
    private val scope = CoroutineScope(serviceJob + Dispatchers.Main)

    private lateinit var engine: LocationEngine
    private lateinit var session: SessionManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private lateinit var connectivityManager: ConnectivityManager
    private var realtimeUploadJob: Job? = null
    private var locationHealthJob: Job? = null
    private var gpsRecoveryJob: Job? = null
    /**
     * Both flags are set at most once per service instance and cleared only in onDestroy, so
     * repeated onStartCommand calls neither re-enter the foreground nor restart capture.
     */
    @Volatile private var foregroundStarted = false
    @Volatile private var captureStarted = false
    /**
     * Wall time of the last launched upload. Unforced requests compare against it, and 0 lets the
     * first one through.
     */
    @Volatile private var lastUploadRequestMillis: Long = 0L
    /**
     * Wall time of the last fresh, non-mock fix. It is seeded with the capture start time, so the
     * first stale check can fire 120 s after capture starts.
     */
    @Volatile private var lastLocationFixMillis: Long = 0L
    /**
     * Limits recovery to one engine restart per GPS_STALE_RESTART_MS, however often recovery is
     * requested.
     */
    @Volatile private var lastEngineRestartMillis: Long = 0L
    /**
     * Counts recovery rounds without a usable one-shot fix. It is reset by a good fix and at
     * capture start.
     */
    @Volatile private var consecutiveGpsRecoveryAttempts: Int = 0
    private var persistentWakeLock: PowerManager.WakeLock? = null

    /**
     * Serialises handleNewLocation so lastLogged, lastServerAtMillis and the pace tracker are
     * never updated by two callbacks at once.
     */
    private val locationMutex = Mutex()
    /**
     * Passed to engine.start as the update interval. Half of it also bounds the duplicate time
     * window, and onPaceChanged replaces it.
     */
    @Volatile private var samplingIntervalMs: Long = REST_INTERVAL_MS
    // Titik pertama sejak clock-in langsung diunggah.
    @Volatile private var firstPointPending: Boolean = true
    private val pace = MotionDetector.MotionTracker()

    /**
     * The last point written to RouteLog, whether or not it was queued for the server. It serves
     * only the duplicate check.
     */
    private var lastLogged: Location? = null
    private var lastLoggedAtMillis: Long = 0L
    /**
     * Capture time of the last point enqueued for the server. With pace.state it decides whether
     * the next point is queued.
     */
    private var lastServerAtMillis: Long = 0L

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Bailing out here leaves engine and session uninitialised. onStartCommand checks engine
        // to detect this case.
        if (!VpsTracking.wanted(this) || VpsSessionStore(this).scopeKey == null) {
            stopSelf()
            return
        }
        engine = LocationEngine(this)
        session = SessionManager(this)
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        registerNetworkCallback()
        // A watchdog run is scheduled on every creation, not only after a failure.
        VpsWatchdogReceiver.scheduleNext(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An uninitialised engine means onCreate already bailed out. The same tracking and owner
        // checks are repeated because either may have changed since creation.
        if (!::engine.isInitialized || !VpsTracking.wanted(this) ||
            VpsSessionStore(this).scopeKey == null
        ) {
            // Calling startForeground before stopping meets the platform rule for services
            // launched with startForegroundService. STOP_FOREGROUND_REMOVE then drops the
            // notification.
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
        // The heartbeat is refreshed on every start command, including recovery intents.
        session.setLastHeartbeatMillis(now)
        if (!foregroundStarted) {
            try {
                startForeground(NOTIF_ID, buildNotification())
                foregroundStarted = true
                acquirePersistentWakeLock()
            } catch (_: Exception) {
                session.noteTrackingEvent("vps_foreground_start_rejected")
                VpsWatchdogReceiver.scheduleSoon(this)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // Runs once per instance. It resets all timing and pace state so a new capture never
        // inherits values from an earlier one, and starts updates at the rest interval.
        if (!captureStarted) {
            captureStarted = true
            firstPointPending = true
            session.noteTrackingEvent("vps_capture_started")
            lastLocationFixMillis = now
            lastEngineRestartMillis = 0L
            consecutiveGpsRecoveryAttempts = 0
            lastUploadRequestMillis = 0L
            pace.reset()
            lastServerAtMillis = 0L
            samplingIntervalMs = REST_INTERVAL_MS
            startLocationUpdates("foreground_start")
            startLocationHealthLoop()
        } else if (intent?.action == ACTION_RECOVER_STALE_GPS) {
            // The origin only labels the logged event. Recovery itself still applies its own time
            // guards.
            val origin = intent.getStringExtra(EXTRA_RECOVERY_ORIGIN) ?: "external"
            session.noteTrackingEvent("vps_gps_recovery_requested:$origin")
            requestStaleGpsRecovery(origin)
        }
        // START_STICKY asks the platform to recreate the service after it is killed. The checks
        // above then decide whether it keeps running.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Removing the task from recents does not stop tracking. The watchdog is scheduled so a
        // killed process can be brought back.
        if (VpsTracking.wanted(this)) {
            if (::session.isInitialized) session.noteTrackingEvent("vps_task_removed_watchdog_scheduled")
            VpsWatchdogReceiver.scheduleSoon(this)
        }
    }

    override fun onDestroy() {
        // Evaluated before any teardown, while intentionalStop still reflects whether an upload
        // result ended tracking.
        val shouldWatchdog =
            !intentionalStop && VpsTracking.wanted(this) && VpsSessionStore(this).scopeKey != null
        realtimeUploadJob?.cancel()
        realtimeUploadJob = null
        locationHealthJob?.cancel()
        locationHealthJob = null
        gpsRecoveryJob?.cancel()
        gpsRecoveryJob = null
        captureStarted = false
        foregroundStarted = false
        if (::engine.isInitialized) engine.stop()
        releasePersistentWakeLock()
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (_: Exception) {}
        }
        // Cancelling the scope comes after the engine stops, so no new callbacks can launch work
        // into a cancelled scope.
        scope.cancel()
        if (shouldWatchdog && ::session.isInitialized) {
            // Service mati tanpa Clock Out: watchdog dijadwalkan untuk menghidupkannya lagi.
            session.noteTrackingEvent("vps_service_destroyed_watchdog_scheduled")
            // Clears the stored heartbeat to 0 before scheduling the watchdog.
            session.setLastHeartbeatMillis(0L)
            VpsWatchdogReceiver.scheduleSoon(this)
        }
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only when missing; IMPORTANCE_LOW keeps the ongoing notification
        // silent.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID, "Peta tim (jam kerja)", NotificationManager.IMPORTANCE_LOW
            ).apply {
                description =
                    "Ditampilkan selama posisi dikirim ke Peta tim, dari Clock In sampai Clock Out."
            }
            nm.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(
        title: String = WORKING_TITLE,
        text: String = WORKING_TEXT,
    ): Notification {
        val openIntent = Intent(this, TrackerAccountActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        // FLAG_UPDATE_CURRENT reuses request code 0 across rebuilds.
        val openPendingIntent = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Non-empty only once the engine exists and runs in a mode other than FUSED.
        val modeHint = if (::engine.isInitialized) {
            if (engine.mode != LocationEngine.Mode.FUSED) {
                " (mode dasar)"
            } else {
                ""
            }
        } else {
            ""
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(WORKING_TITLE)
            .setContentText(WORKING_TEXT)
            .setStyle(NotificationCompat.BigTextStyle().bigText(WORKING_TEXT))
            .setSubText(
                if (text == WORKING_TEXT) {
                    // For the default text, the subtext shows the mode hint, or nothing when the
                    // hint is blank. For example, in a platform mode it shows "(mode dasar)".
                    modeHint.trim().ifEmpty { null }
                } else {
                    // Any non-default text, such as the pending-point count or an error, appears
                    // as the subtext while the title and body stay fixed.
                    text
                }
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * NOTIF_ID matches startForeground, so each call replaces the ongoing notification rather than
     * adding one. Any failure is ignored.
     */
    private fun updateNotification(title: String = WORKING_TITLE, text: String) {
        try {
            getSystemService(NotificationManager::class.java)
                .notify(NOTIF_ID, buildNotification(title, text))
        } catch (_: Exception) {}
    }

    private fun handleNewLocation(location: Location, source: String) {
        // A partial wake lock that times out after 30 s keeps the CPU awake while the fix is
        // stored. It is released early in finally.
        val wakeLock = acquireWakeLock()
        try {
            val now = System.currentTimeMillis()
            session.setLastHeartbeatMillis(now)
            // Mock fixes are never logged or queued. Only the notification changes.
            if (FakeGpsDetector.isMockLocation(location)) {
                session.noteTrackingEvent("gps_mock_rejected:$source")
                updateNotification(
                    "ACME: lokasi palsu terdeteksi",
                    "Titik fake GPS ditolak. Lokasi tidak bisa digeser atau dikirim ke server."
                )
                return
            }
            // Re-checked for every fix because the owner scope can disappear while capture is
            // running.
            if (VpsSessionStore(this).scopeKey == null) {
                session.noteTrackingEvent("gps_store_skipped_no_owner:$source")
                return
            }

            val t = captureTimeMillis(location)
            // Duplicates are dropped before RouteLog, so one physical fix delivered twice is
            // logged once.
            if (isDuplicateCallback(location, t)) {
                session.noteTrackingEvent("gps_duplicate_callback:$source")
                return
            }
            val accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else null
            // Every non-mock, non-duplicate fix is logged locally, including stale ones. Only the
            // window check below decides what goes to the server.
            RouteLog.appendPoint(this, t, location.latitude, location.longitude, accuracy)
            lastLogged = location
            lastLoggedAtMillis = t

            // Computed before pace.update, so the decision uses the motion state and server time
            // as they were before this fix.
            val outsideWindow = MotionDetector.isOutsideWindow(pace.state, lastServerAtMillis, t)
            val fix = MotionDetector.Fix(
                atMillis = t,
                latitude = location.latitude,
                longitude = location.longitude,
                accuracyM = accuracy ?: 9999.0
            )
            val transition = pace.update(fix)
            if (transition.changed) onPaceChanged(transition.state)
            if (outsideWindow) {
                VpsTracking.enqueue(this, location, t)
                lastServerAtMillis = t
                // The first queued point after capture starts forces an upload and skips the time
                // throttle. Later points wait for the throttle.
                requestRealtimeUpload(force = firstPointPending)
                firstPointPending = false
            }
            // The count comes from VpsTracking.pending, so it covers points queued in earlier runs
            // as well.
            updateNotification(text = "${VpsTracking.pending(this)} titik menunggu paket")
        } catch (e: Exception) {
            // Any exception is logged by its simple class name and the fix is dropped. The wake
            // lock is still released.
            session.noteTrackingEvent("gps_store_failed:${e.javaClass.simpleName}:$source")
        } finally {
            wakeLock?.release()
        }
    }

    /**
     * Age comes from the monotonic elapsedRealtimeNanos when set, so wall-clock changes do not
     * affect it. Otherwise it uses captureTimeMillis.
     */
    private fun isFreshLocationFix(location: Location): Boolean {
        val age = try {
            val elapsed = location.elapsedRealtimeNanos
            // For example, a fix stamped 125 s earlier on the elapsed clock has age 125,000 ms,
            // which exceeds FRESH_FIX_MAX_AGE_MS, so it is not fresh.
            if (elapsed > 0) {
                val nowElapsed = SystemClock.elapsedRealtimeNanos()
                ((nowElapsed - elapsed) / 1_000_000L).coerceAtLeast(0L)
            } else {
                (System.currentTimeMillis() - captureTimeMillis(location)).coerceAtLeast(0L)
            }
        } catch (_: Exception) {
            (System.currentTimeMillis() - captureTimeMillis(location)).coerceAtLeast(0L)
        }
        return age <= FRESH_FIX_MAX_AGE_MS
    }

    /** Semua callback GPS lewat sini. */
    private fun onLocationCandidate(location: Location, event: String) {
        // Only fresh, non-mock fixes count as GPS health: they refresh lastLocationFixMillis and
        // reset the recovery counter. Stale fixes still go on to handleNewLocation and can be
        // logged.
        if (!FakeGpsDetector.isMockLocation(location) && isFreshLocationFix(location)) {
            val t = captureTimeMillis(location)
            lastLocationFixMillis = System.currentTimeMillis()
            consecutiveGpsRecoveryAttempts = 0
            session.setLastGpsFixAt(isoAt(t))
            // A blank or null provider on the fix falls back to the engine's active provider.
            val provider = location.provider?.takeIf { it.isNotBlank() } ?: engine.activeProvider()
            session.setLastGpsProvider(provider)
            session.setLocationEngineMode(engine.diagnosticMode())
            session.noteTrackingEvent("gps_fix:$provider:$event")
        }
        // Each candidate gets its own coroutine. The mutex makes them run one after another.
        scope.launch {
            locationMutex.withLock { handleNewLocation(location, event) }
        }
    }

    private fun onPaceChanged(state: MotionDetector.MotionState) {
        // The interval is set before re-registering, so startLocationUpdates passes the new value
        // to engine.start.
        samplingIntervalMs = MotionDetector.sampleIntervalMs(state)
        session.noteTrackingEvent("vps_pace_${state.name.lowercase()}")
        // Daftar ulang update lokasi agar interval baru berlaku.
        startLocationUpdates("pace_${state.name.lowercase(Locale.ROOT)}")
        if (state == MotionDetector.MotionState.MOVING) {
            // Entering MOVING pushes the queue immediately instead of waiting for the throttle.
            requestRealtimeUpload(force = true)
        }
    }

    /**
     * Falls back to the current time when the fix time is 0, negative, or more than 30 s ahead.
     * For example, with now = 1,000,000, a fix time of 1,040,000 yields 1,000,000.
     */
    private fun captureTimeMillis(location: Location): Long {
        val now = System.currentTimeMillis()
        val fixTime = location.time
        return if (fixTime in 1..(now + MAX_FUTURE_FIX_MS)) fixTime else now
    }

    private fun isDuplicateCallback(location: Location, fixTimeMillis: Long): Boolean {
        val last = lastLogged ?: return false
        // At the 60,000 ms rest interval, half is 30,000, so the window is min(15,000, 30,000) =
        // 15,000 ms. The difference is absolute, so slightly earlier fixes count too.
        val duplicateWindow = minOf(DUPLICATE_CALLBACK_WINDOW_MS, samplingIntervalMs / 2)
        if (abs(fixTimeMillis - lastLoggedAtMillis) > duplicateWindow) return false
        val distance = FloatArray(1)
        android.location.Location.distanceBetween(
            last.latitude,
            last.longitude,
            location.latitude,
            location.longitude,
            distance
        )
        // Ambang jarak duplikat mengikuti akurasi terburuk, dibatasi 8–50 m.
        val maxDuplicateDistance = max(
            DUPLICATE_MIN_METERS,
            minOf(DUPLICATE_MAX_METERS, max(last.accuracy, location.accuracy)),
        )
        // Example: accuracies of 5 and 12 m give a 12 m threshold, 3 and 4 m give 8 m, and 80 m
        // gives 50 m. Location.accuracy is 0 when a fix has no accuracy, so the 8 m floor applies.
        return distance[0] <= maxDuplicateDistance
    }

    private fun isoAt(timeMillis: Long): String = Instant.ofEpochMilli(timeMillis).toString()

    /**
     * Bila GPS tidak memberi titik lebih dari 2 menit: coba satu fix langsung,
     * lalu pindah ke jalur/provider cadangan.
     */
    private fun requestStaleGpsRecovery(origin: String) {
        // Guards run in order: capture is running, no recovery job is active, and at least 120 s
        // have passed both since the last fresh fix and since the last restart.
        if (!captureStarted) return
        if (gpsRecoveryJob?.isActive == true) return
        val now = System.currentTimeMillis()
        if (now - lastLocationFixMillis < GPS_STALE_RESTART_MS) return
        if (now - lastEngineRestartMillis < GPS_STALE_RESTART_MS) return
        // With location turned off, no restart is attempted and lastEngineRestartMillis is left
        // alone, so the next health tick checks again.
        if (!engine.isLocationEnabled) {
            session.noteTrackingEvent("gps_stale_location_disabled:$origin")
            updateNotification(
                "ACME: lokasi tidak aktif",
                "Nyalakan GPS/Lokasi di HP agar peta tim jalan"
            )
            return
        }
        // The restart time is stamped before launching, so calls within the next 120 s return
        // early even after this job ends.
        lastEngineRestartMillis = now
        gpsRecoveryJob = scope.launch {
            session.noteTrackingEvent(
                "gps_stale_over_2m:${engine.diagnosticMode()}:$origin"
            )
            updateNotification(
                "ACME: menyambungkan GPS",
                "Belum ada titik GPS >2 menit; memeriksa lokasi"
            )
            // A thrown exception is treated the same as no fix.
            val oneShot = try {
                engine.requestCurrentFix(CURRENT_FIX_TIMEOUT_MS)
            } catch (_: Exception) {
                null
            }
            if (oneShot != null && !FakeGpsDetector.isMockLocation(oneShot) &&
                isFreshLocationFix(oneShot)
            ) {
                session.noteTrackingEvent("gps_current_fix_recovered:${engine.activeProvider()}:$origin")
                // Routing the one-shot fix through onLocationCandidate refreshes
                // lastLocationFixMillis and stores the point like any callback. The updates are
                // then re-registered.
                onLocationCandidate(oneShot, "one_shot_recovery")
                startLocationUpdates("one_shot_recovered")
                return@launch
            }

            consecutiveGpsRecoveryAttempts += 1
            // The first failed round moves FUSED to the platform path. Later rounds, already off
            // FUSED, rotate the platform provider.
            if (engine.mode == LocationEngine.Mode.FUSED) {
                engine.forcePlatformFallback()
                session.noteTrackingEvent("gps_fused_to_platform:$origin")
            } else {
                engine.rotatePlatformProvider()
                session.noteTrackingEvent("gps_platform_provider_rotated:$origin")
            }
            updateNotification(
                "ACME: menyambungkan GPS",
                "GPS belum memberi titik >2 menit; mencoba jalur cadangan"
            )
            startLocationUpdates("stale_fallback")
        }
    }

    private fun startLocationUpdates(source: String) {
        // The callback labels later events with the source that registered these updates. The
        // fastest interval is capped at 60 s; for example, a 20 s interval gives fastest 20 s.
        val started = engine.start(
            intervalMs = samplingIntervalMs,
            fastestMs = minOf(60_000L, samplingIntervalMs),
            onLocation = { location -> onLocationCandidate(location, source) },
        )
        session.setLocationEngineMode(engine.diagnosticMode())
        // On failure the notification names the cause: location turned off, or otherwise missing
        // permission.
        if (!started) {
            updateNotification(
                "ACME: lokasi tidak aktif",
                if (!engine.isLocationEnabled) {
                    "Nyalakan GPS/Lokasi di HP agar peta tim jalan"
                } else {
                    "Izin lokasi belum diberikan - buka aplikasi untuk mengizinkan"
                }
            )
            session.noteTrackingEvent("vps_gps_engine_start_failed:$source")
            return
        }
        session.noteTrackingEvent("vps_gps_engine_started:${engine.diagnosticMode()}:$source")
    }

    private fun startLocationHealthLoop() {
        locationHealthJob?.cancel()
        // Lets the first iteration skip the unforced upload, since capture has just started and
        // the first point forces its own.
        var first = true
        locationHealthJob = scope.launch {
            while (isActive) {
                val now = System.currentTimeMillis()
                session.setLastHeartbeatMillis(now)
                // The loop runs every 60 s, so with a 120 s stale limit recovery is requested on
                // the second or third tick after the last fresh fix.
                if (now - lastLocationFixMillis >= GPS_STALE_RESTART_MS) {
                    requestStaleGpsRecovery("health_loop")
                }
                if (!first) {
                    requestRealtimeUpload(force = false)
                }
                first = false
                // Ambil pesan dari server bila belum ada pengambilan yang berjalan.
                if (pesanJob?.isActive != true) {
                    // At most one message fetch runs at a time. runCatching drops any failure, so
                    // a failed fetch is simply retried on a later tick.
                    pesanJob = scope.launch {
                        runCatching {
                            val response = VpsApi(applicationContext).get("/v1/pesan")
                            val messages = response.getJSONObject("data").optJSONArray("messages")
                            PesanActivity.handleMessages(applicationContext, messages)
                        }
                    }
                }
                // The delay is cancellable, so scope.cancel() ends the loop here.
                delay(LOCATION_HEALTH_CHECK_MS)
            }
        }
    }

    /** Wake lock singkat per titik lokasi, lepas otomatis setelah [WAKE_LOCK_TIMEOUT_MS]. */
    private fun acquireWakeLock(): PowerManager.WakeLock? {
        return try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // The timeout makes the lock release itself if the finally in handleNewLocation is
            // never reached.
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "smlvps:location_fix").apply {
                acquire(WAKE_LOCK_TIMEOUT_MS)
            }
        } catch (_: Exception) { null }
    }

    /** Wake lock selama jam kerja; dilepas di onDestroy. */
    private fun acquirePersistentWakeLock() {
        try {
            // An already held lock is kept, so repeated calls do not stack locks.
            if (persistentWakeLock?.isHeld == true) return
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            persistentWakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "smlvps:tracking_active"
            ).apply {
                // Tanpa timeout: dilepas manual di onDestroy.
                setReferenceCounted(false)
                acquire()
            }
        } catch (_: Exception) {}
    }

    private fun releasePersistentWakeLock() {
        try {
            persistentWakeLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {}
        persistentWakeLock = null
    }

    /**
     * Mengunggah antrean titik langsung dengan retry + backoff berjitter;
     * bila semua percobaan gagal, sisanya diserahkan ke [VpsFlushWorker].
     * Synchronized: the network callback calls it off the main thread, so the job check and launch
     * happen as one step.
     */
    @Synchronized
    private fun requestRealtimeUpload(force: Boolean, resetBackoff: Boolean = false) {
        val nowMillis = System.currentTimeMillis()
        // Unforced requests are limited to one per MotionDetector.maxGapMs(pace.state). Forced
        // ones skip only this check.
        if (!force && nowMillis - lastUploadRequestMillis < MotionDetector.maxGapMs(pace.state)) return
        // A request made while an upload job is active is dropped, not queued, even when forced.
        if (realtimeUploadJob?.isActive == true) return
        // The request time is recorded before the outcome is known, so a failing upload still
        // throttles later unforced requests.
        lastUploadRequestMillis = nowMillis
        realtimeUploadJob = scope.launch {
            var attempt = 0
            // Backoff example: after a first Retry it waits 30–35 s and doubles to 60 s; after a
            // second it waits 60–65 s and doubles to 120 s; after a third the loop breaks.
            var delayMs = DIRECT_RETRY_INITIAL_MS
            while (attempt < MAX_DIRECT_UPLOAD_ATTEMPTS) {
                when (val result = VpsTracking.upload(applicationContext)) {
                    is VpsTracking.Upload.Sent -> {
                        session.setLastTraceAcknowledgedAt(isoAt(System.currentTimeMillis()))
                        session.setLastTraceError(null)
                        // A sent batch whose reply is not active ends tracking. intentionalStop
                        // keeps onDestroy from scheduling the watchdog.
                        if (!result.active) {
                            session.noteTrackingEvent("vps_server_stopped_tracking")
                            intentionalStop = true
                            VpsTracking.stop(applicationContext)
                            return@launch
                        }
                        // If points remain after a successful send, the worker is scheduled to
                        // send the rest.
                        if (result.pending > 0) VpsFlushWorker.schedule(applicationContext)
                        return@launch
                    }
                    // This stop and the auth-expired stop pass flush = false.
                    // The server-inactive case above uses the default.
                    VpsTracking.Upload.Stop -> {
                        session.noteTrackingEvent("vps_upload_stop")
                        intentionalStop = true
                        VpsTracking.stop(applicationContext, flush = false)
                        return@launch
                    }
                    VpsTracking.Upload.AuthExpired -> {
                        session.setLastTraceError("auth_expired")
                        session.noteTrackingEvent("vps_auth_expired")
                        updateNotification(
                            "ACME: sesi berakhir",
                            "Buka aplikasi dan masuk lagi untuk melanjutkan peta tim",
                        )
                        intentionalStop = true
                        VpsTracking.stop(applicationContext, flush = false)
                        return@launch
                    }
                    // Only Retry falls through to the backoff step. Every other result returns
                    // from the job.
                    VpsTracking.Upload.Retry -> {
                        session.setLastTraceError("network_or_server")
                    }
                }
                attempt += 1
                if (attempt >= MAX_DIRECT_UPLOAD_ATTEMPTS) break
                // Random.nextLong adds 0 to 4,999 ms of jitter.
                delay(delayMs + Random.nextLong(0L, DIRECT_RETRY_JITTER_MS))
                delayMs = (delayMs * 2L).coerceAtMost(DIRECT_RETRY_MAX_MS)
            }
            // Titik tetap di antrean; sisa pengiriman diserahkan ke VpsFlushWorker.
            VpsFlushWorker.schedule(applicationContext)
        }
    }

    private fun registerNetworkCallback() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Each time a network with internet capability appears, the throttle is skipped.
                requestRealtimeUpload(force = true, resetBackoff = true)
            }
        }
        try {
            // networkCallback stays null if registration throws, so onDestroy only unregisters a
            // callback that was actually registered.
            connectivityManager.registerNetworkCallback(request, callback)
            networkCallback = callback
        } catch (_: Exception) {}
    }

    /**
     * Set only by upload outcomes that end tracking. onDestroy reads it to avoid restarting after
     * a deliberate stop.
     */
    @Volatile private var intentionalStop = false

    /**
     * The running message fetch. The health loop checks it so fetches do not overlap.
     */
    private var pesanJob: Job? = null

    companion object {
        private const val CHANNEL_ID = "sml_vps_tracking"
        /**
         * Shared by startForeground and updateNotification so there is only one ongoing
         * notification.
         */
        private const val NOTIF_ID = 4107
        const val ACTION_RECOVER_STALE_GPS =
            "com.velsania.smltrack.action.VPS_RECOVER_STALE_GPS"
        private const val EXTRA_RECOVERY_ORIGIN = "recovery_origin"
        /**
         * A tolerance for fix times slightly ahead of the device clock. Beyond it,
         * captureTimeMillis uses the current time.
         */
        private const val MAX_FUTURE_FIX_MS = 30_000L
        private const val DUPLICATE_CALLBACK_WINDOW_MS = 15_000L
        private const val DUPLICATE_MIN_METERS = 8f
        private const val DUPLICATE_MAX_METERS = 50f
        private const val WAKE_LOCK_TIMEOUT_MS = 30_000L
        // GPS dianggap macet bila tidak ada titik selama 2 menit.
        private const val GPS_STALE_RESTART_MS = 120_000L
        /**
         * Equal to the stale limit, so a fix older than 120 s neither counts as GPS health nor
         * ends a recovery round.
         */
        private const val FRESH_FIX_MAX_AGE_MS = 120_000L
        private const val LOCATION_HEALTH_CHECK_MS = 60_000L
        /**
         * Initial direct-retry delay. It doubles per Retry up to DIRECT_RETRY_MAX_MS, with at most
         * MAX_DIRECT_UPLOAD_ATTEMPTS tries before handing off to the worker.
         */
        private const val DIRECT_RETRY_INITIAL_MS = 30_000L
        private const val DIRECT_RETRY_JITTER_MS = 5_000L
        private const val DIRECT_RETRY_MAX_MS = 120_000L
        private const val MAX_DIRECT_UPLOAD_ATTEMPTS = 3
        private const val CURRENT_FIX_TIMEOUT_MS = 20_000L

        /**
         * Sampling interval used when capture starts, until a pace change sets another.
         */
        private const val REST_INTERVAL_MS = 60_000L
        private const val MIN_INTERVAL_MS = 60_000L

        // Teks notifikasi selama jam kerja.
        private const val WORKING_TITLE = "ACME — Status: Sedang Bekerja (Clock In)"
        private const val WORKING_TEXT =
            "Pemantauan lokasi kerja aktif. Tekan Clock Out di aplikasi saat jam kerja selesai untuk menghentikan perekaman lokasi."

        /**
         * The intent reaches onStartCommand and is handled only when capture has already started.
         * Otherwise starting capture takes priority.
         */
        fun staleGpsRecoveryIntent(context: Context, origin: String): Intent =
            Intent(context, VpsTrackingService::class.java)
                .setAction(ACTION_RECOVER_STALE_GPS)
                .putExtra(EXTRA_RECOVERY_ORIGIN, origin)
    }
}
