/*
 * Maps one trace_logs row: a GPS point with its accuracy, altitude, heading and speed, an ISO
 * instant timestamp, the device and point ids that together identify it, its owner, the synced
 * flag and the project it was recorded in, if any. Columns and indices match AppDatabase_Impl.
 */
package com.velsania.smltrack.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "trace_logs",
    indices = [
        Index(value = ["deviceId", "pointId"], unique = true),
        Index("ownerUsername", "synced")
    ]
)
data class TraceLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val altitude: Double,
    val heading: Float,
    val speed: Float,
    val timestamp: String,
    val deviceId: String,
    val pointId: String,
    @ColumnInfo(defaultValue = "''") val ownerUsername: String = "",
    val synced: Boolean = false,
    val projectId: String? = null,
    val projectName: String? = null
)
