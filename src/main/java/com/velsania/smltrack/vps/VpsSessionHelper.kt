/*
 * Shared helpers for the signed-in session. They check login and role from VpsSessionStore, open
 * the main or account screen as a fresh task, and wipe WebView cookies and storage. They also stop
 * tracking and background work, log out, let the user switch organization, and format distance,
 * duration and timestamps for display. Logout tries the server call first, then tears down local
 * state, and ends by replacing the task with the account screen.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsException
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.service.LocationTrackingService
import com.velsania.smltrack.service.WatchdogReceiver
import com.velsania.smltrack.ui.MainActivity
import com.velsania.smltrack.ui.TrackerAccountActivity
import com.velsania.smltrack.util.SessionManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object VpsSessionHelper {
    /**
     * Zone used by formatDateTime to show server instants in local Jakarta time.
     */
    val zone: ZoneId = ZoneId.of("Asia/Jakarta")

    /**
     * Unique work names cancelled one by one in stopTracking.
     */
    private val backgroundWorkTags = listOf(
        "periodic_location_backup",
        "trace_log_sync",
        "trace_log_sync_recovery",
        "daily_recap_sync",
        "daily_recap_sync_immediate",
        "daily_recap_rules_check"
    )

    fun isLoggedIn(context: Context): Boolean {
        val store = VpsSessionStore(context)
        // Both an access token and a selected organization are needed; a token without an org id
        // counts as logged out.
        return !store.accessToken.isNullOrBlank() && !store.orgId.isNullOrBlank()
    }

    /**
     * Any role other than owner or admin, including an empty one, is shown as Staff.
     */
    fun roleLabel(role: String): String = when (role) {
        "owner" -> "Owner"
        "admin" -> "Admin"
        else -> "Staff"
    }

    fun isAdmin(context: Context): Boolean {
        val role = VpsSessionStore(context).role
        // A missing role is neither value, so it gives false.
        return role == "owner" || role == "admin"
    }

    /**
     * Only VpsException carries a message for the user; any other failure is reported as a
     * connection problem.
     */
    fun errorMessage(error: Exception): String {
        return if (error is VpsException) {
            error.userMessage()
        } else {
            "Belum terhubung. Periksa internet, lalu coba lagi."
        }
    }

    fun openMainActivity(context: Context) {
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back cannot return to screens of
        // the previous session.
        context.startActivity(
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        // Every caller has just saved the session's organisation, so the push token goes to it now.
        PushTokenRegistrar.fetchTokenAndRegister(context)
    }

    fun openAccountActivity(context: Context) {
        context.startActivity(
            Intent(context, TrackerAccountActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    fun clearWebData() {
        // Failures while wiping web data are ignored so the caller's flow continues.
        try {
            CookieManager.getInstance().apply {
                // No callback is passed; flush writes the emptied cookie store to disk.
                removeAllCookies(null)
                flush()
            }
            WebStorage.getInstance().deleteAllData()
        } catch (_: Exception) {
        }
    }

    // Non-null JSON objects of the array; a null array gives an empty list
    fun parseObjects(array: JSONArray?): List<JSONObject> =
        (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }

    fun stopTracking(context: Context) {
        // Sets the stored tracking flag off, then stops the service, the watchdog and the queued
        // work.
        SessionManager(context).setTrackingEnabled(false)
        context.stopService(Intent(context, LocationTrackingService::class.java))
        WatchdogReceiver.cancel(context)
        WorkManager.getInstance(context).apply {
            // Each tag is passed as a unique work name, so only work enqueued under those exact
            // names is cancelled.
            backgroundWorkTags.forEach(::cancelUniqueWork)
        }
    }

    suspend fun logout(context: Context) {
        // Server logout is best effort: a network or server error is ignored so local sign-out
        // still happens offline.
        try {
            VpsApi(context).post("/v1/logout", JSONObject())
        } catch (_: Exception) {
        }
        VpsTracking.stop(context, false)
        RouteLog.clearRoute(context)
        // Clearing the store empties the token and org id, so isLoggedIn returns false from here
        // on.
        VpsSessionStore(context).clear()
        clearWebData()
        // Opened last, after all local state is gone.
        openAccountActivity(context)
    }

    fun pickOrganization(activity: AppCompatActivity) {
        // Runs in the activity's lifecycle scope, so the request is cancelled if the activity is
        // destroyed.
        activity.lifecycleScope.launch {
            try {
                val me = VpsApi(activity).get("/v1/me")
                val organizations = parseObjects(me.getJSONObject("data")
                    .optJSONArray("organizations"))
                if (organizations.isEmpty()) {
                    Toast.makeText(activity, "Belum ada perusahaan aktif untuk akun ini.", Toast.LENGTH_LONG).show()
                    return@launch
                }
                MaterialAlertDialogBuilder(activity)
                    .setTitle("Pilih perusahaan")
                    .setItems(organizations.map { "${it.optString("name")} · ${roleLabel(it.optString("role"))}" }.toTypedArray()) { _, which ->
                        try {
                            // which is the tapped row index, and it maps straight into
                            // organizations.
                            VpsSessionStore(activity).selectOrganization(organizations[which])
                            OfflinePunchQueue.saveWhoName(activity, me.getJSONObject("data").optString("name"))
                            openMainActivity(activity)
                        } catch (error: Exception) {
                            Toast.makeText(activity, errorMessage(error), Toast.LENGTH_LONG).show()
                        }
                    }
                    .setNegativeButton("Batal", null)
                    .show()
            } catch (error: Exception) {
                // Covers both a failed request and a response without a data object.
                Toast.makeText(activity, errorMessage(error), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Under 1000 m shows whole meters, otherwise km with one decimal in Indonesian format: 999.6
     * gives "1000 m", 1234.0 gives "1,2 km".
     */
    fun formatDistance(meters: Double): String =
        if (meters < 1000) "${Math.round(meters)} m"
        else String.format(Locale("id", "ID"), "%.1f km", meters / 1000)

    fun formatDuration(seconds: Long): String {
        // Leftover seconds are dropped: 3725 gives "1 j 2 m".
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        return "$hours j $minutes m"
    }

    fun formatDateTime(value: String?): String {
        // A null or unparsable value throws inside runCatching and is shown as "—".
        return runCatching {
            Instant.parse(value).atZone(zone)
                .format(DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale("id")))
        }.getOrDefault("—")
    }
}
