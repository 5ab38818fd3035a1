package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

/**
 * Payload ringkasan rekap harian.
 */
data class DailyRecapUploadRequest(
    @SerializedName("secret") val secret: String,

    @SerializedName("action") val action: String = "daily_recap",

    @SerializedName("username") val username: String,

    @SerializedName("date") val date: String,

    @SerializedName("fieldMinutes") val fieldMinutes: Long,
    @SerializedName("drivingMinutes") val drivingMinutes: Long,
    @SerializedName("unknownMinutes") val unknownMinutes: Long,

    @SerializedName("distanceMeters") val distanceMeters: Double,

    @SerializedName("projectsJson") val projectsJson: String,

    @SerializedName("segmentsJson") val segmentsJson: String,

    @SerializedName("updatedAt") val updatedAt: Long
)
