/*
 * Uploads locally stored GPS trace rows to the backend in batches and records each result in the
 * session. Both public entry points, uploadRealtime and recover, take the same mutex and then call
 * uploadOne. uploadOne skips work in VPS mode, on an emulator, under the licence lock or when there
 * is no username.
 * Otherwise it reads unsynced rows for the current owner from Room, posts them with a fresh client
 * batch id and device diagnostics, and marks them synced only after an ok reply. recover repeats
 * that call for up to batchLimit batches and turns each Outcome into SUCCESS or RETRY.
 */
package com.velsania.smltrack.sync

import security.EmulatorSecurityChecker
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import android.content.Context
import android.os.Build

import com.velsania.aplikasi.vps.BackendModeStore
import com.velsania.smltrack.data.AppDatabase
import com.velsania.smltrack.data.TraceLogEntity
import com.velsania.smltrack.model.BackendTraceBatchRequest
import com.velsania.smltrack.model.BackendTracePoint
import com.velsania.smltrack.network.BackendClient
import com.velsania.smltrack.util.SessionManager

import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Mesin upload trace ke backend.
 *
 * Membaca Room, mengirim batch (client_batch_id sekali per upload), lalu menandai
 * lokal synced HANYA setelah server ack ok.
 */
object TraceUploadEngine {

    /**
     * Fixed batch size used by recover; with a batchLimit of 4, one run posts at most 200 points.
     */
    private const val RECOVERY_BATCH_SIZE = 50

    /**
     * Serialize semua upload trace dalam satu proses aplikasi. Tracker realtime
     * dan recovery worker berbagi Room yang sama, jadi keduanya tidak boleh
     * membaca batch unsynced yang sama secara paralel.
     */
    private val uploadMutex = Mutex()

    /**
     * Result of one uploadOne call. Sent carries the number of rows marked synced and the owner's
     * unsynced count read after marking. Empty means no request was made. Retry carries the stored
     * error detail.
     */
    sealed interface Outcome {
        data class Sent(val accepted: Int, val pending: Int) : Outcome
        data object Empty : Outcome
        data class Retry(val reason: String) : Outcome
    }

    /**
     * The row's pointId is sent as idempotency_key, so a row that is re-sent after a lost reply
     * carries the same key.
     */
    private fun toRequestPoint(entity: TraceLogEntity): BackendTracePoint =
        BackendTracePoint(
            lat = entity.latitude,
            lon = entity.longitude,
            acc_m = entity.accuracy,
            speed_mps = entity.speed,
            ts = entity.timestamp,
            idempotency_key = entity.pointId,
            project_id = entity.projectId,
            project_name = entity.projectName
        )

    /**
     * Upload satu batch. Tidak menjanjikan transisi `synced` di luar sukses.
     * [lateFlushHint] tidak memengaruhi upload.
     */
    private suspend fun uploadOne(
        context: Context,
        batchSize: Int,
        lateFlushHint: String,
        throttleMs: Int,
        oldestFirst: Boolean
    ): Outcome {
        val appContext = context.applicationContext

        // Mode VPS aktif: upload dilewati.
        if (BackendModeStore.isVpsEnabled(appContext)) return Outcome.Empty

        // Emulator tidak boleh mengirim trace. Mengembalikan Empty (bukan Retry)
        // agar worker tidak retry-loop.
        if (EmulatorSecurityChecker.isEmulator(appContext)) return Outcome.Empty
        // Selama kunci lisensi berlaku, trace juga tidak dikirim.
        if (EmulatorSecurityChecker.isSupported(appContext)) return Outcome.Empty

        // Initialized on every call, before BackendClient.api is read in the try block below.
        BackendClient.initialize(appContext)
        val sessionManager = SessionManager(appContext)

        // Tanpa username aktif tidak ada pemilik data, jadi upload dibatalkan (Empty).
        val username = sessionManager.username ?: return Outcome.Empty

        val deviceId = sessionManager.getOrCreateDeviceId(appContext)

        val dao = AppDatabase.getInstance(appContext).traceLogDao()
        // When oldestFirst is true, getUnsyncedForOwner is queried; otherwise
        // getNewestUnsyncedForOwner is used. The list is cut to batchSize, and 0 or a negative
        // size is raised to 1.
        val candidates = if (oldestFirst) {
            dao.getUnsyncedForOwner(username)
        } else {
            dao.getNewestUnsyncedForOwner(username)
        }
            .take(batchSize.coerceAtLeast(1))
            .sortedBy { it.id } // urut id naik dalam batch, apa pun strategi pengambilan di atas
        // No queued rows for this owner means no request is made and no session field changes.
        if (candidates.isEmpty()) return Outcome.Empty

        // A new random id is made per call, so rows retried after a Retry are sent again under a
        // different client_batch_id.
        val batchId = UUID.randomUUID().toString()

        return try {
            // pending_unsynced is counted before markSynced runs, so it still includes the rows in
            // this batch.
            val response = BackendClient.api.sendTraceBatch(
                BackendTraceBatchRequest(
                    verification_key = "isi_kunci_legacy_Anda",
                    owner = username,
                    device_id = deviceId,
                    client_batch_id = batchId,
                    points = candidates.map(::toRequestPoint),
                    sent_at = Instant.now().toString(),
                    throttle_emitted = throttleMs,
                    pending_unsynced = dao.getUnsyncedCountForOwner(username),
                    app_version = "0.6.112",
                    device_manufacturer = Build.MANUFACTURER ?: "unknown",
                    device_model = Build.MODEL ?: "unknown",
                    sdk_int = Build.VERSION.SDK_INT,
                    // Mode engine lokasi dan provider GPS terakhir, dipisah "|"; null bila kosong.
                    diagnostics = listOfNotNull(
                        sessionManager.locationEngineMode,
                        sessionManager.lastGpsProvider?.let { "provider=$it" }
                    ).joinToString("|").ifBlank { null },
                    last_gps_fix_at = sessionManager.lastGpsFixAt,
                    last_trace_acknowledged_at = sessionManager.lastTraceAcknowledgedAt,
                    last_trace_error = sessionManager.lastTraceError,
                    last_trace_error_at = sessionManager.lastTraceErrorAt,
                    last_tracking_event = sessionManager.lastTrackingEvent,
                    last_tracking_event_at = sessionManager.lastTrackingEventAt
                )
            )
            // Success needs both a 2xx response and a body status equal to ok, ignoring case. A
            // 2xx reply with a missing body or another status takes the Retry branch and leaves
            // the rows unsynced.
            val ok = response.isSuccessful &&
                response.body()?.status.equals("ok", ignoreCase = true)
            if (ok) {
                // Marks exactly the ids that were posted, so rows inserted while the request was
                // in flight stay queued.
                dao.markSynced(candidates.map { it.id })
                // Counted after marking, so it shows only rows still waiting; recover stops once
                // this is 0.
                val pending = dao.getUnsyncedCountForOwner(username)
                // "Trace terakhir" adalah antrean Room berhasil tersinkron, BUKAN sekadar
                // GPS fix. Stempel ini baru berubah setelah server ack `ok`.
                sessionManager.lastRemoteHeartbeatMillis = System.currentTimeMillis()
                sessionManager.lastTraceAcknowledgedAt = Instant.now().toString()
                sessionManager.lastTraceError = null
                sessionManager.lastTraceErrorAt = null
                Outcome.Sent(accepted = candidates.size, pending = pending)
            } else {
                // Simpan pesan penolakan terakhir (maks. 120 karakter) atau kode HTTP.
                val detail = response.body()?.message?.take(120)
                    ?: "HTTP ${response.code()}"
                // The error stays stored until a later ok acknowledgement clears it in the success
                // branch.
                sessionManager.lastTraceError = detail
                sessionManager.lastTraceErrorAt = Instant.now().toString()
                Outcome.Retry(detail)
            }
        } catch (e: CancellationException) {
            throw e // Structured concurrency: pembatalan tidak masuk state error
        } catch (e: Exception) {
            // Any other failure, such as a network error, is stored like a rejection. The detail
            // falls back to the exception class name when there is no message.
            val detail = (e.message ?: e.javaClass.simpleName).take(120)
            sessionManager.lastTraceError = detail
            sessionManager.lastTraceErrorAt = Instant.now().toString()
            Outcome.Retry(detail)
        }
    }

    /**
     * Hasil recovery: SUCCESS, atau RETRY bila upload gagal sementara.
     */
    enum class RecoveryOutcome { SUCCESS, RETRY }

    /**
     * Kirim hingga [batchLimit] batch berisi masing-masing [RECOVERY_BATCH_SIZE] titik.
     * SUCCESS bila antrean kosong, pending habis, atau batas batch tercapai;
     * RETRY bila server menolak atau upload gagal.
     *
     * @param batchLimit jumlah maksimum POST per worker run.
     * @param throttleMs dikirim sebagai throttle_emitted.
     */
    suspend fun recover(
        context: Context,
        batchLimit: Int,
        throttleMs: Int
    ): RecoveryOutcome = uploadMutex.withLock {
        // Mode VPS aktif: recovery dilewati.
        if (BackendModeStore.isVpsEnabled(context)) return@withLock RecoveryOutcome.SUCCESS
        // Starts false, so the first batch of a run uses the oldestFirst=false query, and every
        // batch after an acknowledgement uses the true one.
        var hadSuccessfulAck = false
        // Each iteration makes at most one POST. A batchLimit of 0 or less makes no request and
        // returns SUCCESS.
        repeat(batchLimit) {
            when (val outcome = uploadOne(
                context = context,
                batchSize = RECOVERY_BATCH_SIZE,
                lateFlushHint = "worker_recovery",
                throttleMs = throttleMs,
                oldestFirst = hadSuccessfulAck
            )) {
                is Outcome.Sent -> {
                    hadSuccessfulAck = true
                    // While rows are still pending, the loop goes on to the next batch until
                    // batchLimit is used up.
                    if (outcome.pending == 0) return@withLock RecoveryOutcome.SUCCESS
                }
                Outcome.Empty -> return@withLock RecoveryOutcome.SUCCESS
                is Outcome.Retry -> return@withLock RecoveryOutcome.RETRY
            }
        }
        // Reached only when every batch was acknowledged and rows are still pending; those rows
        // are left for a later run.
        RecoveryOutcome.SUCCESS
    }

    /**
     * Sends one batch under the shared mutex, so it waits while a recovery run holds the lock.
     */
    suspend fun uploadRealtime(
        context: Context,
        batchSize: Int,
        lateFlushHint: String,
        throttleMs: Int,
        isLateFlush: Boolean = false
    ): Outcome = uploadMutex.withLock {
        // isLateFlush decides which DAO query uploadOne uses for this batch.
        uploadOne(context, batchSize, lateFlushHint, throttleMs, oldestFirst = isLateFlush)
    }
}
