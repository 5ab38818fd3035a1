/*
 * Runs a background refresh for a logged-in session: update check, schedule, site and message
 * sync, then the clock-out reminder. Each step sits in its own runCatching, so a failure is
 * swallowed and the next step still runs. Cancellation is rethrown so WorkManager can still stop
 * the worker. The job always reports success.
 */
package com.velsania.smltrack.vps

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.ui.PesanActivity
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Worker latar: cek update, sinkron jadwal, situs dan pesan, lalu atur pengingat pulang.
 * Setiap langkah berdiri sendiri; kegagalan satu langkah tidak menghentikan langkah berikutnya.
 */
class VpsNoticeWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // Without stored credentials nothing is fetched, and the job ends as a success.
        if (VpsSessionStore(ctx).credentials() == null) return Result.success()
        val api = VpsApi(ctx)

        runCatching { NoticeManager.checkUpdate(ctx, api, notify = false) }
            .onFailure { if (it is CancellationException) throw it }
        runCatching { NoticeManager.syncSchedule(ctx, api, notify = false) }
            .onFailure { if (it is CancellationException) throw it }
        runCatching { NoticeManager.syncSites(ctx, api) }
            .onFailure { if (it is CancellationException) throw it }
        runCatching {
            val data = api.get("/v1/pesan")
            // A missing messages array gives null here, and that null is passed to handleMessages
            // as it is.
            val messages = data.getJSONObject("data").optJSONArray("messages")
            PesanActivity.handleMessages(ctx, messages)
        }.onFailure { if (it is CancellationException) throw it }
        // Cek jadwal kerja + punch antrian.
        runCatching {
            val schedule = ScheduleFormatter.fetchMySchedule(api)
            val checkOut = schedule?.optJSONObject("schedule")?.optString("end")
            // A null schedule counts as a work day, so only an explicit workDay of false turns the
            // reminder condition off.
            val isWorkDay = schedule == null || schedule.optBoolean("workDay")
            val hadQueue = OfflinePunchQueue.applyQueuedPunches(ctx, OfflinePunchQueue.loadCurrent(ctx)) != null
            ClockOutNudge.scheduleNudge(ctx, hadQueue && isWorkDay, checkOut)
        }.onFailure { if (it is CancellationException) throw it }
        return Result.success()
    }
}
