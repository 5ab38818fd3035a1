/*
 * Keeps a per-scope route log of GPS points as a text file in app storage, with one file per
 * session scope key. appendPoint adds lines and trims the file, loadTodayRoute reads back fixes
 * from local midnight until now, and clearRoute deletes the file. All three share one lock around
 * file access and swallow I/O failures.
 */
package com.velsania.smltrack.vps

import android.content.Context
import com.velsania.aplikasi.vps.VpsSessionStore
import java.io.File
import java.util.Calendar
import kotlin.math.absoluteValue

object RouteLog {
    private val lock = Any()

    /**
     * Returns null when the store has no scope key, so every public method does nothing or returns
     * empty while no scope is set.
     */
    private fun routeFile(context: Context): File? {
        val scope = VpsSessionStore(context).scopeKey ?: return null
        return File(context.filesDir, "route_${scope.hashCode().absoluteValue}.csv")
    }

    fun appendPoint(context: Context, timestamp: Long, latitude: Double, longitude: Double, accuracyMeters: Double?) {
        // Points that GpsFixFilter.isValidAccuracy rejects are never written.
        if (!GpsFixFilter.isValidAccuracy(accuracyMeters)) return
        val file = routeFile(context) ?: return
        val line = GpsFixFilter.formatFix(GpsFixFilter.GpsFix(timestamp, latitude, longitude))
        synchronized(lock) {
            // Any I/O failure is swallowed, so a lost point never reaches the caller.
            runCatching {
                file.appendText(line + "\n")
                // Once the file grows too large, rewrite it with only the recent lines.
                if (file.length() > 160_000L) {
                    // Trimming is measured against the current clock, not against the timestamp of
                    // the point just appended.
                    val retained = GpsFixFilter.recentLines(file.readLines(), System.currentTimeMillis())
                    file.writeText(retained.joinToString("\n", postfix = "\n"))
                }
            }
        }
    }

    fun clearRoute(context: Context) {
        val file = routeFile(context) ?: return
        synchronized(lock) { runCatching { file.delete() } }
    }

    fun loadTodayRoute(context: Context): List<GpsFixFilter.GpsFix> {
        val file = routeFile(context) ?: return emptyList()
        val now = System.currentTimeMillis()
        // Gives the start of today in the device's default time zone, e.g. 14:35:20 becomes
        // 00:00:00.000 of the same date.
        val start = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        return synchronized(lock) {
            runCatching {
                GpsFixFilter.fixesInWindow(
                    if (file.exists()) file.readLines() else emptyList(),
                    start,
                    now,
                )
            }.getOrDefault(emptyList())
        }
    }
}
