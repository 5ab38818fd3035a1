/*
 * The clock-out reminder. scheduleNudge is called after each status refresh (ClockOutCheck) and by
 * the background refresh (VpsNoticeWorker): while a session is open on a work day it sets one
 * reminder at the schedule's end time (HH:mm, Jakarta time) today; otherwise, or without an end
 * time, it cancels it. The last request is kept, so recoverOnBoot can set it again after a restart.
 * The reminder is a WorkManager job whose worker posts the notification.
 */
package com.velsania.smltrack.vps

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.velsania.smltrack.ui.MainActivity
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

object ClockOutNudge {
    private const val PREFS = "vps_clock_out_nudge"
    private const val WORK_NAME = "vps_clock_out_nudge"
    private const val CHANNEL = "sml_clock_out"
    private const val NOTIFICATION_ID = 4108

    /** Sets the reminder for [endTime] today when [enabled], else cancels it. */
    fun scheduleNudge(context: Context, enabled: Boolean, endTime: String?) {
        val end = endTime?.takeIf { enabled }?.let { runCatching { LocalTime.parse(it.trim()) }.getOrNull() }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("end", end?.toString()).apply()
        val work = WorkManager.getInstance(context)
        val now = ZonedDateTime.now(VpsSessionHelper.zone)
        val at = end?.let { now.with(it) }
        // An end time already past today sets nothing: the card shows the open session itself.
        if (at == null || !at.isAfter(now)) {
            work.cancelUniqueWork(WORK_NAME)
            return
        }
        val request = OneTimeWorkRequest.Builder(Worker::class.java)
            .setInitialDelay(at.toInstant().toEpochMilli() - now.toInstant().toEpochMilli(), TimeUnit.MILLISECONDS)
            .build()
        work.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    /** Sets the last requested reminder again after the device restarts. */
    fun recoverOnBoot(context: Context) {
        val end = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("end", null)
        scheduleNudge(context, end != null, end)
    }

    /** Posts the reminder; a tap opens the main screen. */
    class Worker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            val ctx = applicationContext
            val manager = ctx.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Pengingat Clock Out", NotificationManager.IMPORTANCE_DEFAULT)
            )
            val open = PendingIntent.getActivity(
                ctx, NOTIFICATION_ID, Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Waktunya Clock Out")
                .setContentText("Jam kerja Anda sudah selesai. Jangan lupa Clock Out di tab Beranda.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            manager.notify(NOTIFICATION_ID, notification)
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("end").apply()
            return Result.success()
        }
    }
}
