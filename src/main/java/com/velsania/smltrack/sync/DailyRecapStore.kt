/*
 * Rebuilds one owner's recap for one day from the stored trace points and saves it in the local
 * database. The day runs from midnight to midnight in the given zone, Jakarta by default. The
 * points in that range go to PhoneDailyRecapCalculator, together with a lookup that maps each
 * point to the geofence area containing it. The result is upserted as a DailyRecapEntity, with the
 * per-project minutes and the segments stored as Gson JSON.
 */
package com.velsania.smltrack.sync

import android.content.Context
import com.google.gson.Gson
import com.velsania.smltrack.data.AppDatabase
import com.velsania.smltrack.data.DailyRecapEntity
import com.velsania.smltrack.util.GeofenceManager
import com.velsania.smltrack.util.PhoneDailyRecapCalculator
import java.time.LocalDate
import java.time.ZoneId

object DailyRecapStore {
    /**
     * Kehadiran/owner memakai hari kerja Asia/Jakarta.
     */
    val JAKARTA_ZONE: ZoneId = ZoneId.of("Asia/Jakarta")

    suspend fun rebuildDay(
        context: Context,
        database: AppDatabase,
        ownerUsername: String,
        day: LocalDate,
        zoneId: ZoneId = JAKARTA_ZONE,
    ): Boolean {
        // Both bounds are UTC instant strings, and the end is the next day's start. With Jakarta
        // at UTC+7, local midnight becomes 17:00Z on the previous calendar day.
        val startIso = day.atStartOfDay(zoneId).toInstant().toString()
        val endIso = day.plusDays(1).atStartOfDay(zoneId).toInstant().toString()
        val points = database.traceLogDao().getBetweenForOwner(ownerUsername, startIso, endIso)

        // With fewer than two points, nothing is written and the method returns false. Any
        // existing recap row for that day is left as it was.
        if (points.size < 2) return false

        val appContext = context.applicationContext
        // The geofence manager is built on the application context because the lambda below calls
        // it once for each point during calculation.
        val geofenceManager = GeofenceManager(appContext)
        val recap = PhoneDailyRecapCalculator.calculate(points) { point ->
            geofenceManager.findContainingArea(point.latitude, point.longitude, ownerUsername)
        }

        database.dailyRecapDao().upsert(
            DailyRecapEntity(
                username = ownerUsername,
                date = day.toString(),
                fieldMinutes = recap.fieldMinutes,
                drivingMinutes = recap.drivingMinutes,
                unknownMinutes = recap.unknownMinutes,
                distanceMeters = recap.distanceMeters,
                projectsJson = Gson().toJson(recap.projectMinutes),
                segmentsJson = Gson().toJson(recap.segments),
                updatedAt = System.currentTimeMillis(),
                synced = false,
            )
        )
        return true
    }
}
