/*
 * Keeps a per-scope queue of recorded location points in a JSON file, uploads it to the VPS API in
 * batches, and starts or stops the tracking service, watchdog and safety worker from a stored
 * "wanted" flag and the server's tracking status. The scope is stored in the file beside the
 * points, and reading with a different scope deletes the file, so a scope change discards older
 * points. enqueue and upload share one lock around each read-modify-write of the file. HTTP status
 * codes from VpsApi are mapped to stop, retry or auth-expired outcomes, which callers such as
 * drain act on.
 */
package com.velsania.smltrack.vps

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.ContextCompat
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsException
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.util.ManufacturerSettingsHelper
import com.velsania.smltrack.util.SessionManager
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single entry point for starting, stopping and reconciling VPS tracking, and for the
 * local queue of recorded points.
 */
internal object VpsTracking {
    /**
     * Lives in the app's files directory and holds one JSON object with a "scope" string and a
     * "points" array.
     */
    private const val QUEUE_FILE = "vps_tracking_queue.json"

    // Maximum number of points sent per upload request.
    private const val BATCH = 100

    // Upper bound on queued points; beyond it the oldest points are dropped.
    private const val MAX_QUEUE = 3000

    // Upper bound on upload requests per drain (30×100 = 3000 points).
    private const val MAX_DRAIN_REQUESTS = 30
    /**
     * SharedPreferences file and key for the flag that boot recovery checks; it reads as false
     * until setWanted has run.
     */
    private const val STATE_PREFS = "vps_tracking_state_v1"
    private const val KEY_WANTED = "wanted"
    /**
     * Guards every read-modify-write of the queue file. JVM monitors are reentrant, so enqueue and
     * upload can call read and write while already holding it.
     */
    private val lock = Any()

    private fun queueFile(context: Context) = File(context.applicationContext.filesDir, QUEUE_FILE)

    /**
     * The ID is a name-based UUID built from scope, timestamp and coordinates scaled by 1e6 and
     * rounded. For example, latitude -6.2000004 becomes -6200000, so fixes at the same millisecond
     * that differ by less than about a micro-degree get the same ID.
     */
    private fun pointId(scope: String, timeMillis: Long, location: Location): String {
        val identity = "$scope:$timeMillis:${(location.latitude * 1e6).roundToLong()}:${(location.longitude * 1e6).roundToLong()}"
        return UUID.nameUUIDFromBytes(identity.toByteArray(Charsets.UTF_8)).toString()
    }

    /**
     * A missing or unparsable file yields an empty queue without deleting it, and the next write
     * replaces it. Only a scope mismatch deletes the file.
     */
    private fun read(context: Context, scope: String): JSONArray = synchronized(lock) {
        val file = queueFile(context)
        if (!file.exists()) return JSONArray()
        val state = runCatching { JSONObject(file.readText()) }.getOrNull()
            ?: return JSONArray()
        if (state.optString("scope") != scope) {
            file.delete()
            return JSONArray()
        }
        state.optJSONArray("points") ?: JSONArray()
    }

    /**
     * Writes the whole queue to a temp file and renames it over the queue file. The return value
     * is the rename result, which callers ignore.
     */
    private fun write(context: Context, scope: String, points: JSONArray): Boolean = synchronized(lock) {
        val file = queueFile(context)
        val temp = File(file.parentFile, "$QUEUE_FILE.tmp")
        temp.writeText(JSONObject().put("scope", scope).put("points", points).toString())
        temp.renameTo(file)
    }

    /**
     * Uploads queued points batch by batch until the queue is empty, an upload does not
     * succeed, or the request limit is reached.
     */
    suspend fun drain(context: Context, newestFirst: Boolean = false): Upload {
        // This seed value is always replaced, because repeat runs at least once. newestFirst
        // applies only to the first request, and later batches are taken from the oldest end.
        var result: Upload = Upload.Sent(0, false)
        var firstAttempt = true
        repeat(MAX_DRAIN_REQUESTS) {
            result = upload(context, newestFirst && firstAttempt)
            firstAttempt = false
            // A Retry, Stop or AuthExpired result ends the drain at once, and so does a Sent
            // result with nothing left.
            val sent = result as? Upload.Sent ?: return result
            if (sent.pending == 0) return result
        }
        return result
    }

    /** Queues a point for the current scope; mock locations and recent duplicates are skipped. */
    fun enqueue(context: Context, location: Location, recordedAtMillis: Long) {
        // Without a scope key nothing is recorded, so points cannot be queued before a session
        // scope exists.
        val scope = VpsSessionStore(context).getScopeKey()
        if (scope == null) {
            return
        }
        // Location.isMock exists from API 31; older releases use the deprecated provider flag.
        val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            location.isMock
        } else {
            @Suppress("DEPRECATION")
            location.isFromMockProvider
        }
        if (mock) return
        synchronized(lock) {
            val points = read(context, scope)
            val id = pointId(scope, recordedAtMillis, location)
            // The duplicate check looks only at the last 20 entries. With 25 queued points it
            // scans indices 5 to 24, so an ID further back is queued again.
            val alreadyQueued = (maxOf(0, points.length() - 20) until points.length()).any {
                points.getJSONObject(it).optString("pointId") == id
            }
            if (alreadyQueued) return
            val point = JSONObject()
                .put("pointId", id)
                .put("latitude", location.latitude)
                .put("longitude", location.longitude)
                .put("accuracyM", location.accuracy)
            if (location.hasSpeed()) point.put("speedMps", location.speed)
            // JSONArray.put appends in place and returns the same array, so adjusted is points
            // with the new entry at the end.
            val adjusted = points.put(
                point.put("recordedAt", Instant.ofEpochMilli(recordedAtMillis).toString()),
            )
            // When the queue exceeds the cap, the newest MAX_QUEUE entries are kept. For example,
            // 3001 entries keep indices 1 to 3000, dropping only the oldest.
            val bounded = if (adjusted.length() <= MAX_QUEUE) {
                adjusted
            } else {
                JSONArray().also { retained ->
                    (adjusted.length() - MAX_QUEUE until adjusted.length()).forEach { retained.put(adjusted.get(it)) }
                }
            }
            write(context, scope, bounded)
        }
    }

    fun hasLocationPermission(context: Context): Boolean = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

    fun missingRequirements(context: Context): List<String> =
        ManufacturerSettingsHelper.missingTrackingRequirements(
            context,
            SessionManager(context).isVendorSetupConfirmedForCurrentVersion(),
        )

    /** Number of queued points for the current scope. */
    fun pending(context: Context): Int {
        // With no scope there is no queue to count, so this returns zero without touching the
        // file.
        val scope = VpsSessionStore(context).getScopeKey() ?: return 0
        return read(context, scope).length()
    }

    /**
     * Recovery runs only when tracking was wanted and a scope still exists. The watchdog and
     * safety worker are scheduled before the service start is attempted, so they stay scheduled
     * even if the start is refused or skipped.
     */
    fun recoverAfterBoot(context: Context) {
        val appContext = context.applicationContext
        if (!wanted(appContext) || VpsSessionStore(appContext).getScopeKey() == null) return
        VpsWatchdogReceiver.scheduleNext(appContext)
        VpsSafetyWorker.schedule(appContext)
        if (!ManufacturerSettingsHelper.canAttemptBackgroundRecovery(appContext)) return
        // Best effort; the safety worker scheduled above stays as a fallback.
        try {
            ContextCompat.startForegroundService(
                appContext,
                Intent(appContext, VpsTrackingService::class.java),
            )
        } catch (_: Exception) {
            // Starting a foreground service from the background may be rejected.
        }
    }

    fun setWanted(context: Context, wanted: Boolean) {
        context.applicationContext
            .getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_WANTED, wanted)
            .apply()
    }

    fun wanted(context: Context): Boolean =
        context.applicationContext
            .getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_WANTED, false)

    /**
     * Without fine location permission this returns before setting the flag, so a failed start
     * leaves "wanted" unchanged.
     */
    fun start(context: Context) {
        val appContext = context.applicationContext
        if (!hasLocationPermission(appContext)) return
        setWanted(appContext, true)
        VpsWatchdogReceiver.scheduleNext(appContext)
        VpsSafetyWorker.schedule(appContext)
        try {
            ContextCompat.startForegroundService(
                appContext,
                Intent(appContext, VpsTrackingService::class.java),
            )
        } catch (_: Exception) {
            // A rejected start is only recorded; the watchdog and safety worker already scheduled
            // remain in place.
            SessionManager(appContext).noteTrackingEvent("vps_foreground_start_rejected")
        }
    }

    /**
     * The flag is cleared first, so a later boot recovery does nothing. A flush worker is
     * scheduled only when points remain, and callers pass flush=false to skip uploading them.
     */
    fun stop(context: Context, flush: Boolean = true) {
        val appContext = context.applicationContext
        setWanted(appContext, false)
        VpsWatchdogReceiver.cancel(appContext)
        VpsSafetyWorker.cancel(appContext)
        if (flush && pending(appContext) > 0) VpsFlushWorker.schedule(appContext)
        appContext.stopService(Intent(appContext, VpsTrackingService::class.java))
    }

    data class Status(val seat: Boolean, val active: Boolean)

    /**
     * Reconciles local tracking with the server. On a request failure it returns an all-false
     * Status, and it stops tracking only for 4xx codes other than 401 and 429.
     */
    suspend fun sync(context: Context): Status {
        val appContext = context.applicationContext
        val data = try {
            VpsApi(appContext).get("/v1/tracking/status").getJSONObject("data")
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (error is VpsException && error.status in 400..499 && error.status != 401 && error.status != 429) {
                // Client errors other than 401 and 429 stop tracking.
                stop(appContext, flush = false)
            }
            return Status(seat = false, active = false)
        }
        val active = data.optBoolean("trackingActive", false)
        /**
         * The seat is reported only when both proSeat and pro are true.
         */
        val seat = data.optBoolean("proSeat", false) && data.optBoolean("pro", false)
        /**
         * An active server state restarts tracking only when permission is held; an inactive one
         * always stops tracking without a flush.
         */
        if (active && hasLocationPermission(appContext)) start(appContext)
        if (!active) stop(appContext, flush = false)
        return Status(seat, active)
    }

    /**
     * Sent carries the number of points still queued and the server's trackingActive flag. The
     * other cases tell the caller to retry later, stop tracking or handle expired authentication.
     */
    sealed interface Upload {
        data class Sent(val pending: Int, val active: Boolean) : Upload
        data object Retry : Upload
        data object Stop : Upload
        data object AuthExpired : Upload
    }

    suspend fun upload(context: Context, newestFirst: Boolean = false): Upload {
        val appContext = context.applicationContext
        val scope = VpsSessionStore(appContext).getScopeKey() ?: return Upload.Stop
        val current = read(appContext, scope)
        // With an empty queue the status endpoint is queried instead of posting. Here any 4xx
        // other than 401 and 429 maps to Stop.
        if (current.length() == 0) return try {
            val active = VpsApi(appContext).get("/v1/tracking/status")
                .getJSONObject("data").optBoolean("trackingActive", false)
            Upload.Sent(0, active)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            when {
                error is VpsException && error.status == 401 -> Upload.AuthExpired
                error is VpsException && error.status in 400..499 && error.status != 429 -> Upload.Stop
                else -> Upload.Retry
            }
        }
        // Takes up to BATCH points from one end of the queue. For example, 250 queued points with
        // newestFirst give count 100 and start 150, so indices 150 to 249 are sent.
        val count = minOf(BATCH, current.length())
        val start = if (newestFirst) current.length() - count else 0
        val batch = JSONArray()
        for (index in start until start + count) batch.put(current.get(index))
        return try {
            val response = VpsApi(appContext).post("/v1/tracking/points", JSONObject().put("points", batch))
            val data = response.getJSONObject("data")
            // Re-read the queue and remove only the sent point IDs, so points queued
            // in the meantime are kept.
            var remainingPending = 0
            // The queue is read again under the lock, because enqueue may have added points during
            // the network call.
            synchronized(lock) {
                val latest = read(appContext, scope)
                val sentIds = (0 until count).mapTo(mutableSetOf()) { batch.getJSONObject(it).optString("pointId") }
                val remaining = JSONArray()
                for (index in 0 until latest.length()) {
                    val point = latest.getJSONObject(index)
                    if (point.optString("pointId") !in sentIds) remaining.put(point)
                }
                remainingPending = remaining.length()
                write(appContext, scope, remaining)
            }
            Upload.Sent(remainingPending, data.optBoolean("trackingActive", false))
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            when {
                error is VpsException && error.status == 401 -> Upload.AuthExpired
                // A 402 or 403 response empties the queue before returning Stop. Every other
                // failure, including other 4xx codes and 429, is returned as Retry here.
                error is VpsException && (error.status == 402 || error.status == 403) -> {
                    write(appContext, scope, JSONArray())
                    Upload.Stop
                }

                else -> Upload.Retry
            }
        }
    }
}
