/*
 * Background notices for a VPS session. schedulePeriodicNotices puts VpsNoticeWorker on a periodic
 * WorkManager schedule (unique work, kept if already there), and the worker calls the three
 * refresh steps here: checkUpdate takes the stored organisation's name and role from /v1/me,
 * syncSchedule keeps the last answer of /v1/schedule-rules/mine and syncSites keeps the site list
 * of /v1/sites for offline use (OfflinePunchQueue's site list). The worker asks for no
 * notification (notify = false), so none is posted.
 */
package com.velsania.smltrack.vps

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsSessionStore
import java.util.concurrent.TimeUnit

/**
 * Penjadwal dan langkah-langkah pemberitahuan latar (jadwal, lokasi kerja, data perusahaan).
 */
object NoticeManager {
    private const val UNIQUE = "vps_notice_worker"
    private const val SCHEDULE_COPY = "jadwal-saya"

    /** Menjadwalkan [VpsNoticeWorker] tiap 15 menit saat ada jaringan. */
    fun schedulePeriodicNotices(context: Context) {
        val request = PeriodicWorkRequest.Builder(VpsNoticeWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Memperbarui nama dan peran perusahaan yang tersimpan dari /v1/me. */
    suspend fun checkUpdate(context: Context, api: VpsApi, notify: Boolean) {
        val store = VpsSessionStore(context.applicationContext)
        val orgId = store.getOrgId() ?: return
        val org = VpsSessionHelper.parseObjects(api.get("/v1/me").getJSONObject("data").optJSONArray("organizations"))
            .firstOrNull { it.optString("id") == orgId } ?: return
        if (org.optString("name") == store.getOrgName() && org.optString("role") == store.getRole()) return
        store.selectOrganization(org)
    }

    /** Menyimpan jadwal terbaru. */
    suspend fun syncSchedule(context: Context, api: VpsApi, notify: Boolean) {
        val mine = ScheduleFormatter.fetchMySchedule(api) ?: return
        PhoneCopyStore.saveCopy(context, SCHEDULE_COPY, mine)
    }

    /** Menyimpan daftar lokasi kerja untuk dipakai saat offline. */
    suspend fun syncSites(context: Context, api: VpsApi) {
        val sites = api.get("/v1/sites").optJSONArray("data") ?: return
        OfflinePunchQueue.saveSites(context, VpsSessionHelper.parseObjects(sites))
    }
}
