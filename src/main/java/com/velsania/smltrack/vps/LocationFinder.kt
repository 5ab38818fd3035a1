/*
 * Gets one current location from the fused provider and resolves which station zone it falls in.
 * locateStation checks permission, then calls fetchLocation and rejects mocked fixes or those that
 * fail AttendanceRules.fresh. It filters the station rule objects through
 * SiteZoneParser.isInsideSite and picks one match with PunchVerdictResolver.findSite. It returns
 * null when any step fails, and a PunchSpot with a null name when findSite finds nothing.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.location.Location
import android.os.Build
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import kotlin.coroutines.resume

object LocationFinder {

    /** True kalau [loc] berada di dalam lokasi [zone]. */
    private fun matchesRule(zone: JSONObject, loc: Location): Boolean =
        SiteZoneParser.isInsideSite(
            zone,
            AttendanceRules.Point(loc.latitude, loc.longitude),
            loc.accuracy.toDouble()
        )

    /**
     * Satu kali bidik lokasi presisi-tinggi (batas waktu 9 detik). Null kalau lokasi tidak didapat.
     */
    private suspend fun fetchLocation(context: Context): Location? =
        withTimeoutOrNull(9_000L) {
            // Bridges the Task callbacks into the suspending call so withTimeout can cancel the
            // wait.
            suspendCancellableCoroutine { cont ->
                val token = CancellationTokenSource()
                // Coroutine cancellation, including the timeout, also cancels the pending provider
                // request through the token.
                cont.invokeOnCancellation { token.cancel() }
                // Accepts a cached fix up to 60s old and lets the provider try for 8s, under the
                // 9s outer limit.
                val req = CurrentLocationRequest.Builder()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setMaxUpdateAgeMillis(60_000L)
                    .setDurationMillis(8_000L)
                    .build()
                LocationServices.getFusedLocationProviderClient(context)
                    .getCurrentLocation(req, token.token)
                    .addOnSuccessListener { loc -> if (cont.isActive) cont.resume(loc) }
                    .addOnFailureListener { if (cont.isActive) cont.resume(null) }
            }
        }

    suspend fun locateStation(
        context: Context,
        stationRules: List<JSONObject>,
        lastRemindedSiteId: String?
    ): PunchVerdictResolver.PunchSpot? {
        if (!VpsTracking.hasLocationPermission(context)) return null

        val loc = try {
            fetchLocation(context)
        } catch (e: Exception) {
            // Cancellation is rethrown so the caller's cancellation still propagates, while any
            // other exception is treated as no location.
            if (e is kotlinx.coroutines.CancellationException) throw e
            null
        } ?: return null

        // API 31 and later expose isMock, and older versions fall back to the deprecated
        // isFromMockProvider.
        val mocked = if (Build.VERSION.SDK_INT >= 31) loc.isMock else @Suppress("DEPRECATION") loc.isFromMockProvider
        if (mocked || !AttendanceRules.fresh(loc.time, System.currentTimeMillis(), loc.accuracy)) return null

        val matched = stationRules.filter { matchesRule(it, loc) }
            .map { PunchVerdictResolver.SiteInfo(it.optString("id"), it.optString("name")) }
        // The spot carries the fix time from the location, not the time this method ran.
        return PunchVerdictResolver.PunchSpot(loc.time, PunchVerdictResolver.findSite(matched, lastRemindedSiteId)?.name)
    }
}
