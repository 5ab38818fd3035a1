/*
 * Decides whether a location fix counts for attendance, first by its age and reported accuracy and
 * then by containment in a circle or polygon zone. Both zone tests treat the accuracy as an
 * uncertainty radius in meters, and the whole radius must lie inside the zone, not just the point.
 * The circle test uses great-circle meters from distance, while the polygon test projects the zone
 * onto flat local meters around the point.
 */
package com.velsania.smltrack.vps

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

object AttendanceRules {
    data class Point(
        val lat: Double,
        val lng: Double
    )

    // Haversine distance in meters.
    fun distance(a: Point, b: Point): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val value =
            Math.pow(sin(dLat / 2), 2.0) +
                cos(Math.toRadians(a.lat)) *
                cos(Math.toRadians(b.lat)) *
                Math.pow(sin(dLng / 2), 2.0)
        /**
         * Rounding can push value slightly outside 0..1, and asin of a value above 1 would give
         * NaN.
         */
        val clamped = value.coerceIn(0.0, 1.0)
        return 2 * r * asin(sqrt(clamped))
    }

    fun fresh(fixTime: Long, nowTime: Long, accuracy: Float): Boolean {
        // Age is in milliseconds, so a fix is accepted from 30 s ahead of nowTime up to exactly
        // 120 000 ms old; accuracy must lie in (0, 100].
        val age = nowTime - fixTime
        return age >= -30_000L &&
            age < 120_001L &&
            !accuracy.isInfinite() &&
            !accuracy.isNaN() &&
            accuracy > 0f &&
            accuracy <= 100f
    }

    fun usable(fixTime: Long, nowTime: Long, accuracy: Float): Boolean {
        val age = nowTime - fixTime
        // Uses the same time window as fresh but allows accuracy up to 5000, so every fresh fix is
        // also usable.
        return age >= -30_000L &&
            age < 120_001L &&
            !accuracy.isInfinite() &&
            !accuracy.isNaN() &&
            accuracy > 0f &&
            accuracy <= 5000f
    }

    fun insideCircle(point: Point, accuracy: Double, center: Point, radius: Double): Boolean {
        if (accuracy <= 0 || accuracy > 100 || radius <= 0) return false
        // For example, a point 40 m from the center with 15 m accuracy and a 50 m radius gives 55
        // > 50, so the fix is rejected.
        return distance(point, center) + accuracy <= radius
    }

    // Ray casting for containment, plus the shortest distance to any edge in local meters.
    fun insidePolygon(point: Point, accuracy: Double, polygon: List<Point>): Boolean {
        if (polygon.size < 3 || accuracy <= 0 || accuracy > 100) return false

        var inside = false
        var nearestEdgeDistance = Double.POSITIVE_INFINITY
        // Equals 6 371 000 × π / 180, one degree of latitude on the sphere that distance uses.
        val metersPerLat = 111_195.0
        // Degrees of longitude shrink with the cosine of latitude.
        val metersPerLng = 111_195.0 * cos(Math.toRadians(point.lat))

        polygon.indices.forEach { index ->
            val current = polygon[index]
            val next = polygon[(index + 1) % polygon.size]
            // This holds only when the edge straddles the point's latitude, so the division below
            // never divides by zero. The strict comparisons make a vertex lying exactly on that
            // latitude count once.
            if (current.lat > point.lat != next.lat > point.lat) {
                val cross =
                    (next.lng - current.lng) *
                        (point.lat - current.lat) /
                        (next.lat - current.lat) +
                        current.lng
                if (point.lng < cross) {
                    // Each crossing east of the point flips the state, so an odd number of
                    // crossings means the point is inside.
                    inside = !inside
                }
            }

            // Edge endpoints are expressed in meters relative to the point, which sits at the
            // origin.
            val ax = (current.lng - point.lng) * metersPerLng
            val ay = (current.lat - point.lat) * metersPerLat
            val bx = (next.lng - point.lng) * metersPerLng
            val by = (next.lat - point.lat) * metersPerLat
            val dx = bx - ax
            val dy = by - ay
            val denominator = dx * dx + dy * dy
            // t is the projection of the origin onto the edge, clamped to the endpoints; a
            // zero-length edge falls back to its first endpoint.
            val t = if (denominator == 0.0) 0.0 else (-(ax * dx + ay * dy) / denominator).coerceIn(0.0, 1.0)
            // Keeps the smallest distance from the point to any edge seen so far.
            nearestEdgeDistance = minOf(nearestEdgeDistance, hypot(ax + dx * t, ay + t * dy))
        }

        // A point inside the zone whose nearest edge is 8 m away fails when the accuracy is 10 m.
        return inside && nearestEdgeDistance >= accuracy
    }
}
