/*
 * Backs up live tracking with a periodic WorkManager job that acts only when tracking is wanted
 * and the last background GPS fix is stale. It then logs events, pulls the watchdog alarm forward
 * and asks the tracking service to recover. Every path returns success, so the periodic job keeps
 * its normal cadence.
 */
package com.velsania.smltrack.vps

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.core.content.ContextCompat
import com.velsania.smltrack.util.SessionManager
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Watchdog siklik cadangan (tiap 15 menit lewat WorkManager). Worker hanya memicu recovery
 * saat fix GPS latar belakang sudah telat, bukan mengganggu heartbeat biasa.
 */
class VpsSafetyWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * A missing or unparseable lastGpsFixAt counts as stale. With the 120 000 ms limit, a fix 90 s
     * old counts as recent and the run ends, while a fix 150 s old triggers recovery.
     */
    private fun hasRecentGpsFix(manager: SessionManager): Boolean {
        val fixMillis = try {
            manager.lastGpsFixAt?.let { Instant.parse(it).toEpochMilli() }
        } catch (_: Exception) {
            null
        }
        return fixMillis != null && System.currentTimeMillis() - fixMillis < GPS_FIX_STALE_BACKUP_MS
    }

    override suspend fun doWork(): Result {
        val appContext = applicationContext
        if (!VpsTracking.wanted(appContext)) return Result.success()

        val manager = SessionManager(appContext)
        if (hasRecentGpsFix(manager)) return Result.success()

        manager.noteTrackingEvent("vps_periodic_safety_gps_stale")
        // Moving the watchdog alarm to 10 s gives a second recovery path if the foreground start
        // below is refused.
        VpsWatchdogReceiver.scheduleSoon(appContext)
        try {
            ContextCompat.startForegroundService(
                appContext,
                VpsTrackingService.staleGpsRecoveryIntent(appContext, "periodic_safety_worker")
            )
            manager.noteTrackingEvent("vps_periodic_safety_recovery_requested")
        } catch (error: Exception) {
            manager.noteTrackingEvent(
                "vps_periodic_safety_start_rejected:${error.javaClass.simpleName}"
            )
        }
        return Result.success()
    }

    companion object {
        private const val UNIQUE = "vps_safety_worker"
        private const val GPS_FIX_STALE_BACKUP_MS = 120_000L

        fun schedule(context: Context) {
            // Fifteen minutes is the shortest period WorkManager allows. KEEP leaves an existing
            // schedule untouched, so repeated calls do not reset its timing.
            val request = PeriodicWorkRequest.Builder(VpsSafetyWorker::class.java, 15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE)
        }
    }
}
