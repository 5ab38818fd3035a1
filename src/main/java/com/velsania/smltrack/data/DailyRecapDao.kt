/*
 * Reads and writes per-user daily recap rows, which are keyed by username and date. Every method
 * is a suspend function; DailyRecapDao_Impl implements it in Java, where each takes a Continuation
 * and returns either its result or a suspension marker.
 */
package com.velsania.smltrack.data

interface DailyRecapDao {
    suspend fun upsert(entity: DailyRecapEntity)

    suspend fun getForDate(username: String, date: String): DailyRecapEntity?

    suspend fun getSince(username: String, sinceDate: String): List<DailyRecapEntity>

    suspend fun getForMonth(username: String, month: String): List<DailyRecapEntity>

    suspend fun getUnsyncedForOwner(ownerUsername: String): List<DailyRecapEntity>

    suspend fun markSynced(username: String, date: String)

    suspend fun deleteSyncedBefore(beforeDate: String)
}
