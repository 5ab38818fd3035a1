/*
 * Reads and writes trace_logs rows for one owner: points in a time range, the newest points, the
 * unsynced queue oldest or newest first and its size, and marks uploaded ids synced. Timestamps
 * are ISO instant strings, so ranges compare as text. TraceLogDao_Impl implements it.
 */
package com.velsania.smltrack.data

interface TraceLogDao {
    /**
     * Returns the new row id, or -1 when a point with the same deviceId and pointId is already
     * stored.
     */
    suspend fun insert(entity: TraceLogEntity): Long

    /**
     * Points from fromIso inclusive to toIso exclusive, oldest first.
     */
    suspend fun getBetweenForOwner(ownerUsername: String, fromIso: String, toIso: String): List<TraceLogEntity>

    /**
     * At most limit points, newest first.
     */
    suspend fun getLatestForOwner(ownerUsername: String, limit: Int): List<TraceLogEntity>

    suspend fun getLatestBetweenForOwner(ownerUsername: String, fromIso: String, toIso: String): TraceLogEntity?

    /**
     * Unsynced points in insertion order, oldest first.
     */
    suspend fun getUnsyncedForOwner(ownerUsername: String): List<TraceLogEntity>

    /**
     * Unsynced points newest first.
     */
    suspend fun getNewestUnsyncedForOwner(ownerUsername: String): List<TraceLogEntity>

    suspend fun getUnsyncedCountForOwner(ownerUsername: String): Int

    suspend fun markSynced(ids: List<Long>)
}
