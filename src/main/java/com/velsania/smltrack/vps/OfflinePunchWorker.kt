/*
 * Drains the offline punch queue in background work. An empty queue or an AUTH outcome ends as
 * success, NETWORK asks WorkManager for a retry, and DONE also runs VpsTracking.sync.
 */
package com.velsania.smltrack.vps

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class OfflinePunchWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        if (OfflinePunchQueue.queueSize(applicationContext) == 0) return Result.success()

        return when (OfflinePunchQueue.syncQueue(applicationContext)) {
            OfflinePunchQueue.SyncOutcome.DONE -> {
                // A failing follow-up sync is swallowed, so it cannot turn a drained queue into a
                // retry.
                runCatching { VpsTracking.sync(applicationContext) }
                Result.success()
            }
            OfflinePunchQueue.SyncOutcome.NETWORK -> Result.retry()
            // Auth failures are not retried automatically.
            OfflinePunchQueue.SyncOutcome.AUTH -> Result.success()
        }
    }
}
