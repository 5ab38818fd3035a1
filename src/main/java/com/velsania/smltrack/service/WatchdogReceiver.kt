/*
 * A self-rearming alarm that restarts the location tracking service when its heartbeat goes stale,
 * active only outside VPS mode. Each run checks the session and compares the last heartbeat with a
 * four-minute threshold. When the heartbeat is stale, it tries to start LocationTrackingService.
 * It then rearms itself for three minutes later. schedule and cancel build the same PendingIntent,
 * with the same request code and target component. Scheduling therefore replaces any pending
 * watchdog alarm instead of adding another, and cancel removes that same alarm.
 */
package com.velsania.smltrack.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.velsania.aplikasi.vps.BackendModeStore
import com.velsania.smltrack.util.ManufacturerSettingsHelper
import com.velsania.smltrack.util.SessionManager

class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (BackendModeStore.isVpsEnabled(context)) {
            return
        }

        val session = SessionManager(context)
        // Logging out or turning tracking off ends the chain. The pending alarm is cancelled, and
        // this return happens before the try/finally, so nothing is rescheduled.
        if (!session.isLoggedIn() || !session.getTrackingEnabled()) {
            cancel(context)
            return
        }

        try {
            val lastBeat = session.getLastHeartbeatMillis()
            // Example: a heartbeat written 5 minutes ago gives 300000 ms, which is more than
            // 240000, so it is stale. A heartbeat 3 minutes old gives 180000 and is not.
            val stale = (System.currentTimeMillis() - lastBeat) > STALE_THRESHOLD_MS

            if (stale && ManufacturerSettingsHelper.canAttemptBackgroundRecovery(context)) {
                try {
                    session.noteTrackingEvent("watchdog_recovery_attempt")
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, LocationTrackingService::class.java)
                    )
                } catch (_: Exception) {
                    // Background start may be restricted; the next watchdog run will retry.
                    session.noteTrackingEvent("watchdog_recovery_start_rejected")
                }
            }
        } finally {
            // Rescheduling in finally keeps the alarm chain alive even when reading the heartbeat
            // or the recovery attempt throws.
            scheduleNext(context)
        }
    }

    companion object {
        private const val REQUEST_CODE = 0x1092
        private const val CHECK_INTERVAL_MS = 3 * 60_000L
        private const val RECOVERY_DELAY_MS = 10_000L
        private const val STALE_THRESHOLD_MS = 4 * 60_000L

        fun scheduleNext(context: Context) {
            schedule(context, CHECK_INTERVAL_MS)
        }

        /**
         * Short-delay variant for callers that want a check about ten seconds from now instead of
         * the normal three minutes.
         */
        fun scheduleSoon(context: Context) {
            schedule(context, RECOVERY_DELAY_MS)
        }

        private fun schedule(context: Context, delayMs: Long) {
            if (BackendModeStore.isVpsEnabled(context)) {
                return
            }

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The request code and intent match those in cancel. With FLAG_UPDATE_CURRENT, this
            // call reuses the existing PendingIntent, and setting the alarm replaces the one
            // already pending.
            val pending = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                Intent(context, WatchdogReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Wall-clock time is used because every alarm here is RTC_WAKEUP.
            val triggerAt = System.currentTimeMillis() + delayMs

            // On Android 12 and later, without exact-alarm permission, an inexact while-idle alarm
            // is set instead. The system may then deliver it later than delayMs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                try {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
                } catch (_: SecurityException) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
                }
                return
            }

            try {
                // An exact alarm that can fire during idle. A SecurityException falls back to the
                // inexact form.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            } catch (_: SecurityException) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            }
        }

        fun cancel(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pending = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                Intent(context, WatchdogReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(pending)
        }
    }
}
