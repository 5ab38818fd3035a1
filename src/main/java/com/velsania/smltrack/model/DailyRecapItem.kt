/*
 * Holds one day's recap of hours by category, distance and timeline segments; every field is
 * nullable, so readers must handle absent values.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2
import com.velsania.smltrack.util.PhoneDailyRecapCalculator.Segment as RecapTimelineSegment

data class DailyRecapItem(
    @c_2("day") val day: Int?,
    @c_2("fieldHours") val fieldHours: Double?,
    @c_2("drivingHours") val drivingHours: Double?,
    @c_2("unknownHours") val unknownHours: Double?,
    @c_2("distanceKm") val distanceKm: Double?,
    @c_2("segments") val segments: List<RecapTimelineSegment>?
)
