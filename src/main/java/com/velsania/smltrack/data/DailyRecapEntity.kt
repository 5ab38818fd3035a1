/*
 * Maps one daily_recaps row in the layout MIGRATION_4_5 creates; the composite key allows one
 * recap per username per date, and synced starts false.
 */
package com.velsania.smltrack.data

import androidx.room.Entity

@Entity(tableName = "daily_recaps", primaryKeys = ["username", "date"])
data class DailyRecapEntity(
    val username: String,
    val date: String,
    val fieldMinutes: Long,
    val drivingMinutes: Long,
    val unknownMinutes: Long,
    val distanceMeters: Double,
    val projectsJson: String,
    val segmentsJson: String,
    val updatedAt: Long,
    val synced: Boolean = false
)
