/*
 * Sends an HTTP heartbeat to the legacy backend when VPS mode is off, and records when the server
 * accepted it. It needs a stored username, tracking enabled, an active login and no licence lock;
 * otherwise it finishes as success without sending anything. The request from newRequest runs
 * only with a network connection. Whenever doWork returns retry, WorkManager reschedules it with
 * linear backoff.
 */
package com.velsania.smltrack.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.velsania.aplikasi.vps.BackendModeStore
import com.velsania.smltrack.model.BackendHeartbeatRequest
import com.velsania.smltrack.network.BackendClient
import com.velsania.smltrack.util.SessionManager
import java.util.concurrent.TimeUnit
import security.EmulatorSecurityChecker

/**
 * Sends minimal server-side presence while tracking is enabled.
 */
class RemoteHeartbeatWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Mode VPS: heartbeat HTTP tidak dikirim dari sini.
        if (BackendModeStore.isVpsEnabled(applicationContext)) {
            return Result.success()
        }

        val session = SessionManager(applicationContext)
        // A missing username ends the work as success, so no retries are queued for a device
        // without an account.
        val username = session.getUsername() ?: return Result.success()
        if (!session.getTrackingEnabled() || !session.isLoggedIn() || EmulatorSecurityChecker.isSupported(applicationContext)) {
            return Result.success()
        }

        return try {
            val response = BackendClient.api.sendHeartbeat(
                BackendHeartbeatRequest(
                    secret = "isi_kunci_legacy_Anda",
                    username = username,
                    deviceId = session.getOrCreateDeviceId(applicationContext)
                )
            )
            // Acceptance needs both an HTTP 2xx response and a body status of exactly "ok".
            // Anything else, including a null body, is retried.
            if (response.isSuccessful && response.body()?.status == "ok") {
                // This is stored only on acceptance, so it always holds the time of the last
                // heartbeat the server confirmed.
                session.setLastRemoteHeartbeatMillis(System.currentTimeMillis())
                Result.success()
            } else {
                Result.retry()
            }
        } catch (_: Exception) {
            // Network and parsing exceptions also lead to a retry, never to a failed result.
            Result.retry()
        }
    }

    companion object {
        /**
         * Linear backoff with a 30 s base makes successive retry delays grow by about 30 s each:
         * 30, 60, 90 seconds, and so on.
         */
        fun newRequest(): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(RemoteHeartbeatWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
    }
}
