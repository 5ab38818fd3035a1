/*
 * Keeps each user's single ongoing site presence row and the completed site visits.
 * SiteVisitDao_Impl implements it.
 */
package com.velsania.smltrack.data

interface SiteVisitDao {
    suspend fun clearPresence(username: String)

    suspend fun getActivePresence(username: String): SitePresenceEntity?

    suspend fun upsertPresence(presence: SitePresenceEntity)

    suspend fun upsert(visit: SiteVisitEntity)
}
