/*
 * Classifies a day of phone trace points into field, driving and unknown time, and also totals
 * driven distance and field time per project. calculate walks each consecutive pair of points. It
 * drops pairs whose gap is too short, too long or unparseable, then labels the interval using the
 * areas from effectiveArea and the motion test in driving. Seconds accumulate per label and are
 * rounded to minutes only at the end. Each interval also becomes a Jakarta minute-of-day Segment,
 * and mergeAdjacentSegments joins same-type neighbours.
 */
package com.velsania.smltrack.util

import com.google.gson.annotations.SerializedName

import com.velsania.smltrack.data.TraceLogEntity

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlin.math.roundToLong

object PhoneDailyRecapCalculator {
    private const val DAY_MINUTES = 1440
    private const val MIN_VALID_INTERVAL_SECONDS = 5L
    private const val MAX_CONTINUOUS_INTERVAL_SECONDS = 120L
    private const val MAX_DWELL_INTERVAL_SECONDS = 1800L
    private const val PROPOSAL_PREFIX = "USUL-"
    const val FIELD = "field"
    const val DRIVING = "driving"
    const val UNKNOWN = "unknown"

    /**
     * Minutes count from local midnight in Asia/Jakarta, from 0 up to DAY_MINUTES; type is FIELD,
     * DRIVING or UNKNOWN.
     */
    data class Segment(
        @SerializedName("startMinute")
        val startMinute: Int,
        @SerializedName("endMinute")
        val endMinute: Int,

        @SerializedName("type")
        val type: String
    )

    /**
     * Each minute total is rounded separately, so the totals need not add up to the span covered;
     * projectMinutes is keyed by project name.
     */
    data class Result(
        val fieldMinutes: Long,
        val drivingMinutes: Long,
        val unknownMinutes: Long,
        val distanceMeters: Double,
        val projectMinutes: Map<String, Long>,
        val segments: List<Segment>
    )

    fun calculate(points: List<TraceLogEntity>, proposalArea: (TraceLogEntity) -> GeofenceArea? = { null }): Result {
        val projectMinutes = linkedMapOf<String, Long>()
        val segments = mutableListOf<Segment>()
        var field = 0L
        var driving = 0L
        var unknown = 0L
        var distance = 0.0
        for (index in 1 until points.size) {
            val previous = points[index - 1]
            val current = points[index]
            val previousTime = previous.timestamp.instant() ?: continue
            val currentTime = current.timestamp.instant() ?: continue
            val seconds = Duration.between(previousTime, currentTime).seconds
            // This also drops pairs that are out of time order, because their duration is
            // negative.
            if (seconds < MIN_VALID_INTERVAL_SECONDS) continue
            val previousArea = previous.effectiveArea(proposalArea)
            val currentArea = current.effectiveArea(proposalArea)
            // Staying inside the same field area allows longer gaps between points
            val elapsedLimit = if (previousArea != null && currentArea?.projectId == previousArea.projectId && previousArea.countsAsField) {
                MAX_DWELL_INTERVAL_SECONDS
            } else {
                MAX_CONTINUOUS_INTERVAL_SECONDS
            }
            if (seconds > elapsedLimit) continue
            val type = when {
                // A point with a project name but no matching field area falls through to the next
                // branch and is labelled unknown, even when it is moving.
                previousArea != null && currentArea?.projectId == previousArea.projectId && previousArea.countsAsField -> {
                    // Keyed by name, so two project IDs sharing a name share one total, kept in
                    // first-seen order.
                    projectMinutes[previousArea.projectName] = (projectMinutes[previousArea.projectName] ?: 0L) + seconds
                    field += seconds
                    FIELD
                }
                !previous.projectName.isNullOrBlank() || !current.projectName.isNullOrBlank() -> {
                    unknown += seconds
                    UNKNOWN
                }
                this.driving(previous, current, seconds) -> {
                    driving += seconds
                    DRIVING
                }
                else -> {
                    unknown += seconds
                    UNKNOWN
                }
            }
            // The start is floored and the end rounded up, so 08:15:30 to 08:16:10 gives 495 to
            // 497. An interval crossing midnight ends before it starts, so it is left out of
            // segments while its seconds still count.
            val startMinute = previousTime.toJakartaMinute(false)
            val endMinute = currentTime.toJakartaMinute(true)
            if (endMinute > startMinute) segments.add(Segment(startMinute, endMinute, type))
            if (type == DRIVING) {
                val movedMeters = distanceMeters(previous.latitude, previous.longitude, current.latitude, current.longitude)
                // Distance grows only when movement exceeds both 15 m and the mean reported
                // accuracy; for example, accuracies of 10 and 30 need at least 20 m.
                val combinedAccuracy = (previous.accuracy + current.accuracy) / 2.0
                val speed = movedMeters / seconds
                // Count only movement beyond GPS noise and at plausible speeds (over 5 km/h, up to 50 m/s)
                if (movedMeters >= maxOf(15.0, combinedAccuracy) &&
                    speed > 1.3888888888888888 &&
                    speed <= 50.0
                ) {
                    distance += movedMeters
                }
            }
        }
        // Rounds half up per project, so 90 s becomes 2 minutes and 29 s becomes 0.
        val roundedProjectMinutes = projectMinutes.mapValues { (it.value / 60.0).roundToLong() }
        return Result(
            fieldMinutes = (field / 60.0).roundToLong(),
            drivingMinutes = (driving / 60.0).roundToLong(),
            unknownMinutes = (unknown / 60.0).roundToLong(),
            distanceMeters = distance,
            projectMinutes = roundedProjectMinutes,
            segments = mergeAdjacentSegments(segments)
        )
    }

    // Haversine distance; the factor is the Earth's diameter in meters
    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val deltaLat = Math.toRadians(lat2 - lat1)
        val deltaLon = Math.toRadians(lon2 - lon1)
        // The arcsine of this term's square root is half the central angle, which is why the
        // diameter scales it.
        val haversine = Math.pow(Math.sin(deltaLat / 2.0), 2.0) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(deltaLon / 2.0), 2.0)
        return Math.asin(Math.sqrt(haversine)) * 1.2742E7
    }

    // Moving faster than 4 km/h, by reported speed or by covered distance
    private fun driving(first: TraceLogEntity, second: TraceLogEntity, seconds: Long): Boolean {
        val metersPerSecond = distanceMeters(first.latitude, first.longitude, second.latitude, second.longitude) / seconds
        // Reported speeds are compared as meters per second, and the largest of the three values
        // decides.
        return maxOf(first.speed.toDouble(), maxOf(second.speed.toDouble(), metersPerSecond)) > 1.1111111111111112
    }

    private fun TraceLogEntity.effectiveArea(proposalArea: (TraceLogEntity) -> GeofenceArea?): GeofenceArea? {
        // Proposal IDs resolve only through the callback, and the result is kept only if it has
        // the same ID; with the default callback these points have no area.
        if (projectId?.startsWith(PROPOSAL_PREFIX) == true) {
            return proposalArea(this)?.takeIf { it.projectId == projectId }
        }
        // Any other point needs both an ID and a name, and always counts as field.
        val identifier = projectId ?: return null
        return GeofenceArea(
            projectId = identifier,
            projectName = projectName ?: return null,
            polygon = emptyList(),
            countsAsField = true
        )
    }

    /**
     * A malformed timestamp yields null, which makes calculate skip both intervals touching that
     * point.
     */
    private fun String.instant(): Instant? = try {
        Instant.parse(this)
    } catch (e: Exception) {
        null
    }
    private fun Instant.toJakartaMinute(ceil: Boolean): Int {
        val time = atZone(ZoneId.of("Asia/Jakarta"))
        val minute = time.hour * 60 + time.minute + if (ceil && time.second > 0) 1 else 0
        // 23:59:30 rounded up gives 1440, the cap.
        return minute.coerceAtMost(DAY_MINUTES)
    }
    private fun mergeAdjacentSegments(segments: List<Segment>): List<Segment> = buildList {
        segments.sortedBy { it.startMinute }.forEach { segment ->
            val last = lastOrNull()
            // Sorting by start lets one pass merge same-type segments that touch or are one minute
            // apart, so field 480–490 and 491–495 become 480–495; overlapping segments of
            // different types stay separate.
            if (last != null && last.type == segment.type && segment.startMinute <= last.endMinute + 1) {
                this[lastIndex] = last.copy(endMinute = maxOf(last.endMinute, segment.endMinute))
            } else {
                add(segment)
            }
        }
    }
}
