package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

/**
 * Payload ringkasan rekap harian.
 */
data class DailyRecapUploadRequest(
    @c_2("secret") val secret: String,

    @c_2("action") val action: String = "daily_recap",

    @c_2("username") val username: String,

    @c_2("date") val date: String,

    @c_2("fieldMinutes") val fieldMinutes: Long,
    @c_2("drivingMinutes") val drivingMinutes: Long,
    @c_2("unknownMinutes") val unknownMinutes: Long,

    @c_2("distanceMeters") val distanceMeters: Double,

    @c_2("projectsJson") val projectsJson: String,

    @c_2("segmentsJson") val segmentsJson: String,

    @c_2("updatedAt") val updatedAt: Long
)
