/*
 * Keeps foreground tracking alive with an alarm chain that rearms itself. Each alarm fires
 * onReceive, which stops the chain when tracking is not wanted or no scope key is stored.
 * Otherwise it restarts VpsTrackingService if the heartbeat is stale and background recovery is
 * allowed, then arms the next alarm. scheduleSoon and scheduleNext share one PendingIntent, so a
 * later call replaces the pending alarm instead of adding another.
 */
package com.velsania.smltrack.vps

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.util.ManufacturerSettingsHelper
import com.velsania.smltrack.util.SessionManager

/**
 * Pemeriksa tiap 3 menit: jika tracking diminta dan heartbeat sudah basi,
 * layanan foreground dimulai ulang. Alarm berikutnya selalu dijadwalkan ulang.
 */
class VpsWatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!VpsTracking.wanted(context) || VpsSessionStore(context).scopeKey == null) {
            // Cancelling here ends the chain, and nothing rearms it until scheduleNext or
            // scheduleSoon is called again.
            cancel(context)
            return
        }
        val manager = SessionManager(context)
        try {
            // With the 4 minute limit, a heartbeat 5 minutes old (300 000 ms > 240 000 ms)
            // triggers a restart, while one 2 minutes old does not.
            val heartbeatAge = System.currentTimeMillis() - manager.lastHeartbeatMillis
            if (
                heartbeatAge > STALE_THRESHOLD_MS &&
                ManufacturerSettingsHelper.canAttemptBackgroundRecovery(context)
            ) {
                try {
                    manager.noteTrackingEvent("vps_watchdog_recovery_attempt")
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, VpsTrackingService::class.java)
                    )
                } catch (error: Exception) {
                    // A refused start is logged and swallowed, so the finally block still rearms
                    // the alarm.
                    manager.noteTrackingEvent("vps_watchdog_recovery_start_rejected")
                }
            }
        } finally {
            // Rearming in finally keeps the chain going even if the check above throws.
            scheduleNext(context)
        }
    }

    companion object {
        private const val STALE_THRESHOLD_MS = 4 * 60_000L
        private const val CHECK_INTERVAL_MS = 3 * 60_000L
        private const val RECOVERY_DELAY_MS = 10_000L
        private const val REQUEST_CODE = 4243

        /**
         * The fixed request code and explicit intent make every call return the same
         * PendingIntent, which lets schedule replace the alarm and lets cancel find it.
         */
        private fun pending(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                Intent(context, VpsWatchdogReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        fun scheduleSoon(context: Context) {
            schedule(context, RECOVERY_DELAY_MS)
        }

        fun scheduleNext(context: Context) {
            schedule(context, CHECK_INTERVAL_MS)
        }

        private fun schedule(context: Context, delayMs: Long) {
            val appContext = context.applicationContext
            val alarmManager =
                appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val operation = pending(appContext)
            val triggerAt = System.currentTimeMillis() + delayMs

            // Before Android 12, exact alarms need no permission check; from Android 12 on,
            // canScheduleExactAlarms decides.
            val exactPermitted =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
            try {
                if (exactPermitted) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        operation
                    )
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)
                }
                return
            } catch (_: SecurityException) {
                // Alarm ditolak sistem; coba sekali lagi dengan alarm non-exact.
            }
            // This is reached only after a SecurityException. A SecurityException thrown by this
            // inexact alarm is not caught and reaches the caller.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)
        }

        fun cancel(context: Context) {
            val appContext = context.applicationContext
            val alarmManager =
                appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pending(appContext))
        }
    }
}
