/*
 * Restarts background location tracking after the device boots or the app package is replaced. In
 * VPS backend mode it hands recovery to VpsTracking and ClockOutNudge and stops there. Otherwise
 * it needs a logged-in session with tracking enabled. It then arms the watchdog alarm, and tries
 * to start the foreground tracking service only if the manufacturer check allows background
 * recovery.
 */
package com.velsania.smltrack.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.velsania.aplikasi.vps.BackendModeStore
import com.velsania.smltrack.util.ManufacturerSettingsHelper
import com.velsania.smltrack.util.SessionManager
import com.velsania.smltrack.vps.ClockOutNudge
import com.velsania.smltrack.vps.VpsTracking

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // Any other broadcast is ignored. The quick-boot action is a string literal because Intent
        // has no constant for it.
        if (action !in listOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                "android.intent.action.QUICKBOOT_POWERON"
            )
        ) return

        if (BackendModeStore.isVpsEnabled(context)) {
            VpsTracking.recoverAfterBoot(context)
            ClockOutNudge.recoverOnBoot(context)
            return
        }

        val session = SessionManager(context)
        if (!session.isLoggedIn() || !session.getTrackingEnabled()) return

        // The watchdog is armed before the recovery check. If the direct start below is skipped or
        // rejected, WatchdogReceiver still runs again about three minutes later.
        WatchdogReceiver.scheduleNext(context)

        if (!ManufacturerSettingsHelper.canAttemptBackgroundRecovery(context)) {
            return
        }

        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, LocationTrackingService::class.java)
            )
        } catch (_: Exception) {
        }
    }
}
