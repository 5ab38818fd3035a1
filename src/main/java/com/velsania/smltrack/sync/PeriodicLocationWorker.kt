/*
 * A WorkManager job that checks GPS freshness as a backup, outside VPS mode. It acts only when
 * tracking is on and the user is logged in. If the last recorded GPS fix is missing, unparsable,
 * or at least two minutes old, it logs events and arms the watchdog for a ten-second check. It
 * then asks LocationTrackingService to recover through its stale-GPS intent. It always returns
 * success, so WorkManager never retries a run.
 */
package com.velsania.smltrack.sync

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.velsania.aplikasi.vps.BackendModeStore
import com.velsania.smltrack.service.LocationTrackingService
import com.velsania.smltrack.service.WatchdogReceiver
import com.velsania.smltrack.util.SessionManager
import java.time.Instant

class PeriodicLocationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Mode VPS: worker lama tidak menyalakan LocationTrackingService.
        if (BackendModeStore.isVpsEnabled(applicationContext)) {
            return Result.success()
        }

        val session = SessionManager(applicationContext)
        if (!session.getTrackingEnabled() || !session.isLoggedIn()) {
            return Result.success()
        }

        if (hasRecentGpsFix(session)) {
            return Result.success()
        }

        session.noteTrackingEvent("periodic_safety_gps_stale")
        // The watchdog is armed before the start attempt. If startForegroundService is rejected,
        // the watchdog alarm still fires about ten seconds later.
        WatchdogReceiver.scheduleSoon(applicationContext)
        try {
            ContextCompat.startForegroundService(
                applicationContext,
                LocationTrackingService.staleGpsRecoveryIntent(applicationContext, "periodic_safety_worker")
            )
            session.noteTrackingEvent("periodic_safety_recovery_requested")
        } catch (e: Exception) {
            // The exception's simple class name is added to the event so the log shows which kind
            // of rejection happened.
            session.noteTrackingEvent("periodic_safety_start_rejected:${e.javaClass.simpleName}")
        }

        return Result.success()
    }

    private fun hasRecentGpsFix(session: SessionManager): Boolean {
        // A missing or malformed timestamp becomes null. Null counts as having no recent fix, so
        // recovery starts.
        val lastGpsAt = try {
            session.getLastGpsFixAt()?.let { Instant.parse(it).toEpochMilli() }
        } catch (_: Exception) {
            null
        }
        // Example: a fix 90 s old gives 90000, which is less than 120000, so it is recent. At
        // exactly 120000 ms it counts as stale.
        return lastGpsAt != null && System.currentTimeMillis() - lastGpsAt < GPS_FIX_STALE_BACKUP_MS
    }

    companion object {
        private const val GPS_FIX_STALE_BACKUP_MS = 2 * 60_000L
    }
}
