/*
 * Where the user was last seen for the attendance screen's "Sekarang di …" line: the spot found
 * by LocationFinder from a fresh fix, or else the newest tracked point the server holds. Also
 * picks one site when a fix lies inside several, and judges whether a spot is still current.
 */
package com.velsania.smltrack.vps

import com.velsania.aplikasi.vps.VpsApi
import java.time.Instant
import kotlinx.coroutines.CancellationException

object PunchVerdictResolver {
    /** The tracker uploads at least every 3 minutes, so a point up to 5 minutes old is current. */
    private const val RECENT_MS = 5 * 60_000L

    /** A moment the user was seen, and the site there (null outside every site). */
    data class PunchSpot(val atMillis: Long, val site: String?)

    data class SiteInfo(val id: String, val name: String)

    /** Of the sites holding the fix, the one last reminded about wins; else the first. */
    fun findSite(sites: List<SiteInfo>, lastRemindedSiteId: String?): SiteInfo? =
        sites.firstOrNull { it.id == lastRemindedSiteId } ?: sites.firstOrNull()

    /**
     * The newest tracked point of the signed-in user from `/v1/tracking/status`
     * (`data.lastPoint.recordedAt`, `.siteName`); null when there is none, when the answer can't
     * be read or the request fails, since the line it feeds is only a hint.
     */
    suspend fun fetchLastPunch(api: VpsApi, userId: String): PunchSpot? {
        if (userId.isBlank()) return null
        return try {
            val point = api.get("/v1/tracking/status").optJSONObject("data")?.optJSONObject("lastPoint")
                ?: return null
            val at = Instant.parse(point.optString("recordedAt")).toEpochMilli()
            PunchSpot(at, point.optString("siteName").takeIf { it.isNotBlank() && !point.isNull("siteName") })
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            null
        }
    }

    /** True while [spot] is at most 5 minutes old (a clock up to 30 s ahead is tolerated). */
    fun isRecent(spot: PunchSpot, nowMillis: Long): Boolean =
        nowMillis - spot.atMillis in -30_000L..RECENT_MS
}
