/*
 * Rebuilds the signed-in user's daily recap rows in the local database and uploads the ones not
 * yet synced, as a WorkManager coroutine job. Each run first refreshes geofence areas and proposal
 * statuses from the backend. When the stored rule version is older, it rebuilds the current month.
 * When the recap geofence version differs from the config version, it rebuilds the last 50 days
 * and applies approved proposal presence. It then rebuilds today and yesterday and uploads pending
 * rows, stopping at the first failure, and none while the licence lock holds. A process-wide mutex
 * serializes runs, and SessionManager holds the version markers that decide which rebuild steps run.
 */
package com.velsania.smltrack.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velsania.aplikasi.vps.BackendModeStore
import com.velsania.smltrack.data.AppDatabase
import com.velsania.smltrack.model.DailyRecapUploadRequest
import com.velsania.smltrack.network.BackendClient
import com.velsania.smltrack.util.GeofenceArea
import com.velsania.smltrack.util.GeofenceManager
import com.velsania.smltrack.util.LatLng
import com.velsania.smltrack.util.LocalProposalGeofence
import com.velsania.smltrack.util.PhoneDailyRecapCalculator
import com.velsania.smltrack.util.SessionManager
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import security.EmulatorSecurityChecker

class DailyRecapSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private companion object {
        // Versi aturan perhitungan. Jika versi tersimpan lebih lama, rekap bulan
        // berjalan dihitung ulang dari data lokasi dengan aturan baru.
        const val DISTANCE_DRIVING_RULE_VERSION = 6
        /**
         * Subtracted from today and passed to getSince as an ISO date string, so recaps dated from
         * that day onward are revisited when the config version changes.
         */
        const val PROPOSAL_PRESENCE_DAYS = 50L

        /**
         * Lives in the companion object, so every worker instance in the process shares it, and
         * overlapping runs cannot rebuild or upload the same rows at once.
         */
        private val recapSyncMutex = Mutex()
    }

    override suspend fun doWork(): Result = recapSyncMutex.withLock { syncRecap() }

    private suspend fun syncRecap(): Result {
        // Returning success rather than retry keeps WorkManager from rescheduling, and no local
        // rebuild happens in these modes.
        if (BackendModeStore.isVpsEnabled(applicationContext)) return Result.success()
        if (EmulatorSecurityChecker.isEmulator(applicationContext)) return Result.success()

        BackendClient.initialize(applicationContext)
        val sessionManager = SessionManager(applicationContext)
        // With no stored username there is nothing to rebuild or upload, so the run ends as a
        // success.
        val username = sessionManager.getUsername() ?: return Result.success()

        val database = AppDatabase.getInstance(applicationContext)
        val zone = ZoneId.of("Asia/Jakarta")
        val today = LocalDate.now(zone)
        // This runs before the version checks so that the config version compared below already
        // reflects the latest backend status.
        refreshGeofenceStatus(sessionManager)

        if (sessionManager.getRecapRuleVersion() < DISTANCE_DRIVING_RULE_VERSION) {
            // The first seven characters of an ISO date are its year and month, which is the
            // prefix getForMonth receives.
            val monthPrefix = today.toString().take(7)
            database.dailyRecapDao().getForMonth(username, monthPrefix).forEach { recap ->
                val parsedDate = try { LocalDate.parse(recap.date) } catch (_: Exception) { null }
                parsedDate?.let { date -> rebuildDay(database, username, date, zone, force = true) }
            }
            // The new version is stored only after the loop, so a run that throws part-way repeats
            // the full month rebuild next time.
            sessionManager.setRecapRuleVersion(DISTANCE_DRIVING_RULE_VERSION)
        }

        // Saat versi konfigurasi berubah, rekap beberapa hari terakhir dibangun ulang
        // dan kehadiran pada usulan yang sudah disetujui diterapkan ke rekap tersebut.
        if (sessionManager.getRecapGeofenceVersion() != sessionManager.getConfigVersion()) {
            val geofenceManager = GeofenceManager(applicationContext)
            val approvedProposalIds = geofenceManager.approvedProposalIds()
            database.dailyRecapDao()
                .getSince(username, today.minusDays(PROPOSAL_PRESENCE_DAYS).toString())
                .forEach { recap ->
                    val parsedDate = try { LocalDate.parse(recap.date) } catch (_: Exception) { null }
                    // Uses the date string from the row itself so the presence lookup matches the
                    // stored recap exactly.
                    parsedDate?.let { date ->
                        val changed = rebuildDay(
                            database,
                            username,
                            date,
                            zone,
                            force = true
                        )
                        // When the rebuild reported a change, the helper only marks matching
                        // presence events as applied and leaves the rebuilt recap alone.
                        applyApprovedProposalPresence(
                            database,
                            username,
                            recap.date,
                            approvedProposalIds,
                            changed
                        )
                    }
                }
            // Written after every row is processed, so an interrupted pass is redone on the next
            // run.
            sessionManager.setRecapGeofenceVersion(sessionManager.getConfigVersion())
        }

        // Today is always forced. Yesterday is rebuilt only if its recap was last updated before
        // yesterday ended.
        rebuildDay(database, username, today, zone, force = true)
        rebuildDay(database, username, today.minusDays(1), zone, force = false)

        // Ketersediaan jaringan bukan prasyarat tahap lokal. Baris yang berhasil
        // dibangun tetap ditandai belum terkirim dan akan diunggah saat koneksi tersedia.
        // Selama kunci lisensi berlaku, rekap tidak dikirim.
        if (EmulatorSecurityChecker.isSupported(applicationContext)) return Result.success()
        val pending = database.dailyRecapDao().getUnsyncedForOwner(username)
        // The loop returns retry at the first failed upload. Rows already marked synced stay
        // synced, and the remaining rows are picked up on the retry.
        for (recap in pending) {
            try {
                val response = BackendClient.api.uploadDailyRecap(
                    DailyRecapUploadRequest(
                        secret = "isi_kunci_legacy_Anda",
                        username = recap.username,
                        date = recap.date,
                        fieldMinutes = recap.fieldMinutes,
                        drivingMinutes = recap.drivingMinutes,
                        unknownMinutes = recap.unknownMinutes,
                        distanceMeters = recap.distanceMeters,
                        projectsJson = recap.projectsJson,
                        segmentsJson = recap.segmentsJson,
                        updatedAt = recap.updatedAt
                    )
                )
                // An HTTP success alone is not enough; the body's status must also equal "ok".
                if (!response.isSuccessful || response.body()?.status != "ok") return Result.retry()
                database.dailyRecapDao().markSynced(recap.username, recap.date)
            } catch (_: Exception) {
                return Result.retry()
            }
        }
        return Result.success()
    }

    /**
     * All errors are swallowed, so a network failure leaves the stored config version and
     * geofences unchanged and the sync still continues.
     */
    private suspend fun refreshGeofenceStatus(sessionManager: SessionManager) {
        try {
            val response = BackendClient.api.getConfigStatus(
                apiKey = "isi_kunci_legacy_Anda",
                username = sessionManager.getUsername().orEmpty(),
                configVersion = sessionManager.getConfigVersion()
            ).body() ?: return
            if (response.changed == true) {
                val geofenceManager = GeofenceManager(applicationContext)
                // Entries without a projectId are dropped, and a missing name falls back to a
                // default label.
                geofenceManager.saveAreas(response.data.orEmpty().mapNotNull { detail ->
                    val projectId = detail.projectId ?: return@mapNotNull null
                    GeofenceArea(
                        projectId = projectId,
                        projectName = detail.projectName ?: "Proyek",
                        polygon = detail.polygon.orEmpty().map { LatLng(it.lat, it.lng) },
                        responsibleUsernames = detail.responsibleUsernames.orEmpty()
                    )
                })
                // Proposals missing a projectId, latitude or longitude are dropped, because they
                // cannot be placed.
                geofenceManager.syncProposalStatuses(response.proposals.orEmpty().mapNotNull { proposal ->
                    val projectId = proposal.projectId ?: return@mapNotNull null
                    val latitude = proposal.latitude ?: return@mapNotNull null
                    val longitude = proposal.longitude ?: return@mapNotNull null
                    LocalProposalGeofence(
                        proposalId = proposal.proposalId.orEmpty(),
                        projectId = projectId,
                        projectName = proposal.projectName ?: "Lokasi usulan",
                        latitude = latitude,
                        longitude = longitude,
                        status = proposal.status ?: "Menunggu verifikasi"
                    )
                })
            }
            // The version is stored even when changed is false, as long as the response carries
            // one.
            response.version?.let(sessionManager::setConfigVersion)
        } catch (_: Exception) {
            Unit
        }
    }

    /**
     * Returns the Boolean from DailyRecapStore.rebuildDay, or false when the rebuild is skipped.
     */
    private suspend fun rebuildDay(
        database: AppDatabase,
        username: String,
        date: LocalDate,
        zone: ZoneId,
        force: Boolean
    ): Boolean {
        val dao = database.dailyRecapDao()
        val existing = dao.getForDate(username, date.toString())
        // This is local midnight at the start of the following day. For a given date, any recap
        // updatedAt at or after it is treated as final unless force is set.
        val dayEnd = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()

        // Rekap yang sudah diperbarui sesudah hari tersebut berakhir tidak dibangun
        // ulang, kecuali pembangunan ulang dipaksa.
        if (!force && existing != null && existing.updatedAt >= dayEnd) return false

        return DailyRecapStore.rebuildDay(applicationContext, database, username, date, zone)
    }

    /**
     * Converts a timestamp to its Asia/Jakarta minute of day, from 0 to 1439. For example, 09:30
     * local time gives 9*60+30 = 570.
     */
    private fun minuteOfDay(timeMillis: Long): Int {
        val time = Instant.ofEpochMilli(timeMillis).atZone(ZoneId.of("Asia/Jakarta"))
        return time.hour * 60 + time.minute
    }

    /**
     * Turns unknown minutes into field minutes for periods covered by approved presence events,
     * then records those events as applied. If no recap row exists for the date and it was not
     * rebuilt, nothing is marked.
     */
    private suspend fun applyApprovedProposalPresence(
        database: AppDatabase,
        username: String,
        date: String,
        approvedProposalIds: Set<String>,
        recapWasRebuilt: Boolean
    ) {
        if (approvedProposalIds.isEmpty()) return
        val presenceDao = database.proposalPresenceDao()
        // Keeps only unapplied events whose projectId appears in the given set.
        val pending = presenceDao.getUnappliedForDate(username, date)
            .filter { it.projectId in approvedProposalIds }
        if (pending.isEmpty()) return

        if (!recapWasRebuilt) {
            val recap = database.dailyRecapDao().getForDate(username, date) ?: return
            // One slot per minute of the day. The first event to cover a minute wins, and later
            // overlapping events do not overwrite it.
            val coverage = Array<String?>(1440) { null }
            pending.forEach { event ->
                val start = minuteOfDay(event.startMillis).coerceIn(0, 1440)
                // The end is clamped to at least the start, so an event whose end minute falls
                // earlier, such as start 1430 and end 10, covers no minutes.
                val end = minuteOfDay(event.endMillis).coerceIn(start, 1440)
                for (minute in start until end) {
                    if (coverage[minute] == null) coverage[minute] = event.projectName
                }
            }
            if (coverage.any { it != null }) {
                val gson = Gson()
                // Malformed JSON yields an empty segment list or project map instead of aborting.
                val oldSegments = try {
                    gson.fromJson(recap.segmentsJson, Array<PhoneDailyRecapCalculator.Segment>::class.java)
                        ?.toList().orEmpty()
                } catch (_: Exception) { emptyList() }
                val projects = try {
                    gson.fromJson<Map<String, Long>>(
                        recap.projectsJson,
                        object : TypeToken<Map<String, Long>>() {}.type
                    )?.toMutableMap() ?: mutableMapOf()
                } catch (_: Exception) { mutableMapOf() }
                var movedMinutes = 0L
                val newSegments = mutableListOf<PhoneDailyRecapCalculator.Segment>()
                oldSegments.forEach { segment ->
                    if (segment.type != "unknown") { newSegments += segment; return@forEach }
                    val segmentStart = segment.startMinute.coerceIn(0, 1440)
                    val segmentEnd = segment.endMinute.coerceIn(segmentStart, 1440)
                    var cursor = segmentStart
                    // Splits the segment into runs of equal coverage. For example, an unknown
                    // segment from 600 to 660 with project A covering 620 to 640 becomes unknown
                    // 600–620, field 620–640 (A gains 20 minutes), then unknown 640–660.
                    while (cursor < segmentEnd) {
                        val project = coverage[cursor]
                        var next = cursor + 1
                        while (next < segmentEnd && coverage[next] == project) next++
                        if (project == null) {
                            // Menit tanpa izin lapangan tetap apa adanya sehingga
                            // koreksi proposal tidak menciptakan angka lapangan baru.
                            newSegments += PhoneDailyRecapCalculator.Segment(
                                cursor,
                                next,
                                "unknown"
                            )
                        } else {
                            val minutes = (next - cursor).toLong()
                            movedMinutes += minutes
                            projects[project] = (projects[project] ?: 0L) + minutes
                            newSegments += PhoneDailyRecapCalculator.Segment(cursor, next, "field")
                        }
                        cursor = next
                    }
                }
                // The row is written only when minutes actually moved. unknownMinutes is floored
                // at zero, and synced=false lets the upload loop in the same run send it.
                if (movedMinutes > 0) {
                    database.dailyRecapDao().upsert(
                        recap.copy(
                            fieldMinutes = recap.fieldMinutes + movedMinutes,
                            unknownMinutes = (recap.unknownMinutes - movedMinutes).coerceAtLeast(0L),
                            projectsJson = gson.toJson(projects),
                            segmentsJson = gson.toJson(newSegments),
                            updatedAt = System.currentTimeMillis(),
                            synced = false
                        )
                    )
                }
            }
        }
        // Events are marked applied even when no minutes moved, so they are not reconsidered on
        // later config changes.
        presenceDao.markApplied(pending.map { it.id }, System.currentTimeMillis())
    }
}
