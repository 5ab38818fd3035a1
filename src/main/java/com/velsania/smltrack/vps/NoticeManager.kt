/*
 * Background notices for a VPS session. schedulePeriodicNotices puts VpsNoticeWorker on a periodic
 * WorkManager schedule (unique work, kept if already there), and the worker calls the three
 * refresh steps here: checkUpdate takes the stored organisation's name and role from /v1/me,
 * syncSchedule keeps the last answer of /v1/schedule-rules/mine and syncSites keeps the site list
 * of /v1/sites for offline use (OfflinePunchQueue's site list). With notify set, a change found by
 * checkUpdate or syncSchedule is also posted as a notification.
 */
package com.velsania.smltrack.vps

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsSessionStore
import java.util.concurrent.TimeUnit
import org.json.JSONArray

/**
 * Penjadwal dan langkah-langkah pemberitahuan latar (jadwal, lokasi kerja, data perusahaan).
 */
object NoticeManager {
    private const val UNIQUE = "vps_notice_worker"
    private const val CHANNEL_ID = "sml_pemberitahuan"
    private const val SCHEDULE_COPY = "jadwal-saya"
    private const val NOTIF_ORG = 4201
    private const val NOTIF_SCHEDULE = 4202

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
        val orgs = api.get("/v1/me").getJSONObject("data").optJSONArray("organizations") ?: JSONArray()
        val org = (0 until orgs.length()).mapNotNull { orgs.optJSONObject(it) }
            .firstOrNull { it.optString("id") == orgId } ?: return
        if (org.optString("name") == store.getOrgName() && org.optString("role") == store.getRole()) return
        store.selectOrganization(org)
        if (notify) {
            post(context, NOTIF_ORG, "Data perusahaan diperbarui", "${org.optString("name")} · peran ${org.optString("role")}")
        }
    }

    /** Menyimpan jadwal terbaru; bila berubah dan [notify], memberi tahu pengguna. */
    suspend fun syncSchedule(context: Context, api: VpsApi, notify: Boolean) {
        val mine = ScheduleFormatter.fetchMySchedule(api) ?: return
        val before = PhoneCopyStore.loadCopy(context, SCHEDULE_COPY)
        PhoneCopyStore.saveCopy(context, SCHEDULE_COPY, mine)
        val changed = before != null &&
            before.optJSONObject("schedule")?.toString() != mine.optJSONObject("schedule")?.toString()
        if (notify && changed) {
            post(context, NOTIF_SCHEDULE, "Jadwal kerja berubah", ScheduleFormatter.describeToday(mine) ?: "Jadwal Anda tidak berlaku lagi.")
        }
    }

    /** Menyimpan daftar lokasi kerja untuk dipakai saat offline. */
    suspend fun syncSites(context: Context, api: VpsApi) {
        val sites = api.get("/v1/sites").optJSONArray("data") ?: return
        OfflinePunchQueue.saveSites(context, (0 until sites.length()).mapNotNull { sites.optJSONObject(it) })
    }

    private fun post(context: Context, id: Int, title: String, text: String) {
        val nm = context.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Pemberitahuan", NotificationManager.IMPORTANCE_DEFAULT))
        }
        nm.notify(
            id,
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build(),
        )
    }
}
