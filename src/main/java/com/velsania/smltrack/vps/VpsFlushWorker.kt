/*
 * Drains queued attendance uploads in a background job that runs only while a network is
 * connected. schedule enqueues a single unique request, and doWork maps the outcome of
 * VpsTracking.drain onto a WorkManager result, so a retry result reruns the same job after
 * backoff.
 */
package com.velsania.smltrack.vps

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Flush antrian presensi setiap ada internet —
 * unique work + KEEP agar tidak menumpuk.
 */
class VpsFlushWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return when (val upload = VpsTracking.drain(applicationContext)) {
            is VpsTracking.Upload.Sent -> {
                // If a send leaves items still pending, the job asks for a retry so the rest go
                // out after backoff, without waiting for another schedule call.
                if (upload.pending == 0) Result.success() else Result.retry()
            }
            VpsTracking.Upload.Retry -> Result.retry()
            // Stop and AuthExpired both end the job as a success, so WorkManager does not retry
            // them.
            VpsTracking.Upload.Stop -> Result.success()
            VpsTracking.Upload.AuthExpired -> Result.success()
        }
    }

    companion object {
        private const val UNIQUE = "vps_flush_queue"

        fun schedule(context: Context) {
            val request = OneTimeWorkRequest.Builder(VpsFlushWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP leaves an already queued or running flush in place and drops this request.
            // Backoff doubles from 30 s, so retries wait about 30, 60 and 120 s.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE,
                ExistingWorkPolicy.KEEP,
                request
            )
        }
    }
}
