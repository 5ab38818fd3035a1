/*
 * Each location update either clears, restarts or extends the user's single presence row in the
 * DAO. A visit row is upserted only on an update that extends a presence at least 30 minutes old.
 */
package com.velsania.smltrack.data

import com.velsania.smltrack.util.GeofenceArea

/**
 * Records a site visit only after the user has stayed inside the same project geofence for a
 * minimum time, without too long a gap between location updates.
 */
object SiteVisitTracker {
    private const val MINIMUM_VISIT_MILLIS = 30L * 60L * 1000L
    private const val CONTINUITY_GAP_MILLIS = 20L * 60L * 1000L

    /**
     * Trims, lowercases and collapses whitespace, so "Site  A " and "site a" give the same key.
     */
    private fun siteKey(projectName: String): String =
        projectName.trim().lowercase().replace(Regex("\\s+"), " ")

    suspend fun recordLocation(
        dao: SiteVisitDao,
        userName: String?,
        insideGeofence: GeofenceArea?,
        capturedAtMillis: Long,
        visitedAtIso: String,
    ) {
        // A null or blank user records nothing and leaves any stored presence unchanged.
        if (userName.isNullOrBlank()) return

        val projectName = insideGeofence?.projectName?.takeIf(String::isNotBlank)
        // A missing geofence or a blank project name clears the presence, so coming back restarts
        // the timer.
        if (projectName == null) {
            dao.clearPresence(userName)
            return
        }

        val projectKey = siteKey(projectName)
        val active = dao.getActivePresence(userName)
        // With last seen at 10:00, a capture at 10:20 counts as continuous, since the limit is
        // inclusive, but a capture at 10:21 restarts the presence.
        val isSameContinuousPresence =
            active != null &&
                active.projectKey == projectKey &&
                capturedAtMillis - active.lastSeenAtMillis <= CONTINUITY_GAP_MILLIS

        if (!isSameContinuousPresence) {
            dao.upsertPresence(
                SitePresenceEntity(
                    username = userName,
                    projectKey = projectKey,
                    projectName = projectName,
                    enteredAtMillis = capturedAtMillis,
                    lastSeenAtMillis = capturedAtMillis,
                ),
            )
            return
        }

        // The copy keeps enteredAtMillis, so the duration keeps growing from the first entry.
        val updated = active.copy(lastSeenAtMillis = capturedAtMillis)
        dao.upsertPresence(updated)
        // With an entry at 9:00, a capture at 9:30 qualifies, and every later continuous update
        // upserts again.
        if (capturedAtMillis - active.enteredAtMillis >= MINIMUM_VISIT_MILLIS) {
            dao.upsert(
                SiteVisitEntity(
                    username = userName,
                    projectKey = projectKey,
                    projectName = projectName,
                    visitedAt = visitedAtIso,
                ),
            )
        }
    }
}
