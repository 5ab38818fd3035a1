/*
 * Holds one day's recap of hours by category, distance and timeline segments; every field is
 * nullable, so readers must handle absent values.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName
import com.velsania.smltrack.util.PhoneDailyRecapCalculator.Segment as RecapTimelineSegment

data class DailyRecapItem(
    @SerializedName("day") val day: Int?,
    @SerializedName("fieldHours") val fieldHours: Double?,
    @SerializedName("drivingHours") val drivingHours: Double?,
    @SerializedName("unknownHours") val unknownHours: Double?,
    @SerializedName("distanceKm") val distanceKm: Double?,
    @SerializedName("segments") val segments: List<RecapTimelineSegment>?
)
