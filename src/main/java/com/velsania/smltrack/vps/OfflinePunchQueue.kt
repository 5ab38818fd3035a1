/*
 * Keeps per-session offline state (current punch, report, site list, display name) and a FIFO
 * queue of attendance punches in one SharedPreferences file, with every key derived from the
 * session scope key. Without a session, reads return null or empty and writes do nothing.
 * enqueuePunch appends punches to the queue. applyQueuedPunches replays them over the stored punch
 * for display. syncQueue drains them by posting each to /v1/attendance, and scheduleSync enqueues
 * the WorkManager job that needs network. Each queue read-modify-write runs under lock, and
 * syncQueue re-reads the head on every pass, so punches added during a sync are kept and sent too.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.content.SharedPreferences
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsException
import com.velsania.aplikasi.vps.VpsSessionStore
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Penyimpanan UI offline + antrean absensi.
 *
 * Semua kunci penyimpanan diberi cakupan per-sesi (scopeKeyOf). Akses ke
 * antrean punch dijaga [lock] (synchronized) dan diproses FIFO.
 */
object OfflinePunchQueue {

    /**
     * Guards the queue. Because synchronized is reentrant, enqueuePunch and removeFromQueue can
     * call loadQueue while already holding it.
     */
    private val lock = Any()

    private fun offlinePrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("sml_offline_punch", Context.MODE_PRIVATE)

    // ---- alat kunci ber-cakupan --------------------------------------------

    private fun scopeKeyOf(context: Context): String? = VpsSessionStore(context.applicationContext).scopeKey

    /**
     * The prefix is joined with the scope's hash as unsigned hex, e.g. prefix "queue" with a scope
     * hashing to -1 gives "queue_ffffffff".
     */
    private fun scopedKey(prefix: String, scopeKey: String): String =
        "${prefix}_${scopeKey.hashCode().toUInt().toString(16)}"

    // ---- muatan tersimpan ---------------------------------------------------

    fun loadCurrent(context: Context): JSONObject? {
        val scope = scopeKeyOf(context) ?: return null
        val raw = offlinePrefs(context).getString(scopedKey("current", scope), null) ?: return null
        // A corrupt stored value yields null instead of throwing.
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /**
     * Passing null deletes the stored punch rather than storing "null".
     */
    fun saveCurrent(context: Context, punch: JSONObject?) {
        val scope = scopeKeyOf(context) ?: return
        offlinePrefs(context).edit().also { p ->
            if (punch == null) p.remove(scopedKey("current", scope))
            else p.putString(scopedKey("current", scope), punch.toString())
        }.apply()
    }

    fun getReport(context: Context): JSONObject? {
        val scope = scopeKeyOf(context) ?: return null
        val raw = offlinePrefs(context).getString(scopedKey("report", scope), null) ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    fun saveReport(context: Context, data: JSONObject) {
        val scope = scopeKeyOf(context) ?: return
        offlinePrefs(context).edit()
            .putString(scopedKey("report", scope), data.toString()).apply()
    }

    fun getSites(context: Context): List<JSONObject> {
        val scope = scopeKeyOf(context) ?: return emptyList()
        val raw = offlinePrefs(context).getString(scopedKey("sites", scope), null)
            ?: return emptyList()
        return runCatching {
            // Array entries that are not objects are dropped, and unparsable JSON gives an empty
            // list.
            val a = JSONArray(raw); (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        }.getOrDefault(emptyList())
    }

    fun saveSites(context: Context, sites: List<JSONObject>) {
        val scope = scopeKeyOf(context) ?: return
        val a = JSONArray(); sites.forEach { a.put(it) }
        offlinePrefs(context).edit()
            .putString(scopedKey("sites", scope), a.toString()).apply()
    }

    fun getWhoName(context: Context): String? {
        val scope = scopeKeyOf(context) ?: return null
        // A blank stored value is reported as no name.
        return offlinePrefs(context).getString(scopedKey("who", scope), null)?.takeIf { !it.isBlank() }
    }

    fun saveWhoName(context: Context, nama: String) {
        val scope = scopeKeyOf(context) ?: return
        // Blank names are ignored, so the last good name survives.
        if (nama.isBlank()) return
        offlinePrefs(context).edit()
            .putString(scopedKey("who", scope), nama).apply()
    }

    // ---- antrean punch ------------------------------------------------------

    /** Item antrean { key, body, label, registered }, cakupan-sesi. */
    fun loadQueue(context: Context): List<JSONObject> = synchronized(lock) {
        // The early return leaves the synchronized block and releases the lock.
        val scope = scopeKeyOf(context) ?: return emptyList()
        val raw = offlinePrefs(context).getString(scopedKey("queue", scope), null)
            ?: return emptyList()
        runCatching {
            val a = JSONArray(raw); (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        }.getOrDefault(emptyList())
    }

    private fun saveQueue(context: Context, list: List<JSONObject>) {
        val scope = scopeKeyOf(context) ?: return
        val a = JSONArray(); list.forEach { a.put(it) }
        // Ditulis sinkron dengan commit(), bukan apply().
        offlinePrefs(context).edit().putString(scopedKey("queue", scope), a.toString()).commit()
    }

    /**
     * Parses the whole stored array and takes the lock on each call.
     */
    fun queueSize(context: Context): Int = loadQueue(context).size

    fun enqueuePunch(context: Context, body: JSONObject, key: String) = synchronized(lock) {
        val siteId = body.optString("siteId")
        // A registered punch is labelled with the site name from the cached list, or an empty
        // label if the id isn't cached. Otherwise the note is used, e.g. siteId "" and note
        // "Rumah" give label "Rumah" and registered false.
        val label = if (!siteId.isBlank())
            getSites(context).firstOrNull { it.optString("id") == siteId }?.optString("name").orEmpty()
        else body.optString("note")
        val item = JSONObject().put("key", key).put("body", body)
            .put("label", label).put("registered", !siteId.isBlank())
        // Appending at the tail keeps the queue in punch order for syncQueue.
        saveQueue(context, loadQueue(context) + item)
    }

    /**
     * DONE means the queue is empty, NETWORK means retry later with items kept, and AUTH means the
     * session was rejected with items kept.
     */
    enum class SyncOutcome { DONE, NETWORK, AUTH }

    /**
     * Reads the last rejection message once: it is removed as soon as it is returned, so it
     * surfaces a single time.
     */
    fun takeRejected(context: Context): String? {
        val scope = scopeKeyOf(context) ?: return null
        val key = scopedKey("rejected", scope)
        val msg = offlinePrefs(context).getString(key, null)
        if (msg != null) offlinePrefs(context).edit().remove(key).apply()
        return msg
    }

    /**
     * Only one message is stored per scope, so a later rejection overwrites an earlier unread one.
     */
    private fun storeRejection(context: Context, item: JSONObject, err: VpsException) {
        val scope = scopeKeyOf(context) ?: return
        val action = item.optJSONObject("body")?.optString("action")
        // Any other action, including "out" or a missing body, is described as Clock Out.
        val what = when (action) { "in" -> "Clock In"; "checkin" -> "Check-in"; "leave" -> "Selesai di sini"; else -> "Clock Out" }
        val msg = "$what yang tersimpan di HP belum bisa dicatat server: ${err.userMessage()}"
        offlinePrefs(context).edit().putString(scopedKey("rejected", scope), msg).apply()
    }

    /**
     * Drops every item with this key, not just the first. A blank key removes all blank-key items.
     */
    private fun removeFromQueue(context: Context, key: String) = synchronized(lock) {
        saveQueue(
            context,
            loadQueue(context).filter { it.optString("key") != key }
        )
    }

    /**
     * Memproses antrean FIFO: memposting setiap item, berhenti pada masalah
     * jaringan/sesi, membuang item yang ditolak permanen dengan pesan yang bisa
     * dibaca. Setiap mutasi membaca ulang antrean terbaru di bawah [lock].
     */
    suspend fun syncQueue(context: Context): SyncOutcome {
        val api = VpsApi(context.applicationContext)
        while (true) {
            // Re-reading the head each pass picks up punches queued mid-sync. The loop ends only
            // when the queue is empty or on AUTH or NETWORK.
            val item = loadQueue(context).firstOrNull() ?: return SyncOutcome.DONE
            val key = item.optString("key")
            val body = item.optJSONObject("body")
            var failure: VpsException? = null
            // Items missing a key or body are never posted and fall through as if sent.
            if (!key.isBlank() && body != null) {
                try {
                    api.post("/v1/attendance", body, key)
                } catch (e: VpsException) {
                    failure = e
                }
            }
            if (failure == null) {
                // Terkirim, atau item tidak lengkap: buang dari antrean
                removeFromQueue(context, key)
                continue
            }
            when {
                // Returns with the item still at the head, so it is retried after a new session.
                failure.status == 401 -> return SyncOutcome.AUTH // sesi tidak sah
                // Status 0, 429 and 5xx keep the item, e.g. 503 gives NETWORK. Any other code,
                // e.g. 400, is treated as a permanent rejection below.
                failure.status == 429 || failure.status >= 500 || failure.status == 0 ->
                    return SyncOutcome.NETWORK // tahan antrean, coba ulang nanti
                else -> {
                    storeRejection(context, item, failure) // ditolak permanen oleh server
                    // The rejected item is removed so that later punches are not blocked behind
                    // it.
                    removeFromQueue(context, key)
                }
            }
        }
    }

    // ---- kebutuhan absensi ber-cakupan -------------------------------------

    fun scheduleSync(context: Context) {
        // The job runs only with a connected network, and retries back off exponentially from 30
        // seconds.
        val request = OneTimeWorkRequest.Builder(OfflinePunchWorker::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP means that while a job with this name is still pending, new requests are dropped
        // rather than replacing it.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            "vps_offline_punch", ExistingWorkPolicy.KEEP, request
        )
    }

    /**
     * Menerapkan antrean ke absensi saat ini: clock-in membuat absensi baru,
     * check-in mengganti tempat, Selesai di sini menandai keluar, clock-out
     * mengosongkan absensi.
     */
    fun applyQueuedPunches(context: Context, punch: JSONObject?): JSONObject? {
        // Deep-copies the punch through its JSON text so that the put calls below never change the
        // caller's object.
        var latest = punch?.let { JSONObject(it.toString()) }
        // Replays all queued punches in order. A later "in" replaces the state, "out" clears it,
        // and "checkin" or "leave" after a clear are skipped by the safe calls.
        for (item in loadQueue(context)) {
            val body = item.optJSONObject("body") ?: continue
            val label = item.optString("label")
            when (body.optString("action")) {
                "in" -> latest = JSONObject()
                    .put("clockIn", body.optString("offlineAt"))
                    .put("place", label).put("siteName", label)
                    .put("left", false).put("currentSiteId", body.optString("siteId"))
                    .put("registeredHere", item.optBoolean("registered"))
                "out" -> latest = null
                "checkin" -> latest?.put("place", label)
                    ?.put("left", false)?.put("currentSiteId", body.optString("siteId"))
                    ?.put("registeredHere", item.optBoolean("registered"))
                "leave" -> latest?.put("left", true)
            }
        }
        // Returns null when the last effective queued action was "out", or when no punch exists
        // and none was queued.
        return latest
    }

    /** True untuk kesalahan jaringan (NETWORK_ERROR / NETWORK_UNCERTAIN). */
    fun isNetworkError(error: Throwable): Boolean =
        error is VpsException && (error.code == "NETWORK_ERROR" || error.code == "NETWORK_UNCERTAIN")
}
