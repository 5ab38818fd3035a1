/*
 * Turns raw GPS fixes into data for a site diagram: long stops as places, a cleaned walked trail
 * with a per-point flag for being inside a site, pixel coordinates for drawing, and a walked
 * distance. A trail goes through buildTrail, then projectToScreen and smoothChaikin, and smoothing
 * turns the per-point site flags into per-segment flags. projectExtraToScreen places other points,
 * such as pins, on the same canvas as that trail. Every function reads only its arguments, and all
 * distances and geofence tests go through AttendanceRules, so every meter threshold depends on
 * that one measure.
 */
package com.velsania.smltrack.vps

import kotlin.math.abs
import kotlin.math.cos

/**
 * Pure, side-effect free geometry for turning raw GPS fixes into a drawable
 * walked trail.
 *
 * Pipeline (only screen paths are computed here):
 *   raw fixes ──▶ buildTrail() ──▶ projectToScreen() ──▶ smoothChaikin()
 *
 * buildTrail() thins/orders the points and tags every point with whether it is
 * inside a SITE; projectToScreen() converts lat/lng to pixel space;
 * smoothChaikin() rounds the corners.
 */
object GpsTrackProcessor {

    /** A geographic point. */
    data class Pt(val lat: Double, val lng: Double)

    /** A pixel on the site-diagram canvas. */
    class ScreenPt(val x: Float, val y: Float)

    /** A point plus how long the user stayed there (fed to [clusterFixes]). */
    class TimedPoint(val pt: Pt, val durationMs: Long)

    /** A site's footprint: the polygon when it has at least 3 vertices,
     *  otherwise the center+radius circle. */
    data class SiteShape(
        val center: Pt,
        val radiusM: Double,
        val polygon: List<Pt>,
    )

    /** Trail points plus which of them lie inside a site. */
    class Trail(val points: List<Pt>, val atSite: List<Boolean>)

    /**
     * Minimum spacing in meters between kept trail points when the caller gives no minStepM;
     * closer fixes are treated as jitter.
     */
    private const val MIN_STEP_M = 12.0
    /**
     * A cleaned trail whose bounding-box diagonal is shorter than this many meters is rejected as
     * standing still.
     */
    private const val MIN_TRAIL_SPAN_M = 40.0

    /**
     * Cluster raw fixes into places where the user STOPPED for at least
     * [minDurationMs] within [maxDistanceM] of the cluster's first fix.
     *
     * Time-gap aware: if two consecutive fixes are more than [maxGapMs] apart
     * the cluster is closed there, so a place never spans an unknown gap.
     *
     * Returned with the longest stay first, capped to 6 places.
     */
    fun clusterFixes(
        fixes: List<com.velsania.smltrack.vps.GpsFixFilter.GpsFix>,
        maxDistanceM: Double = 60.0,
        minDurationMs: Long = 60 * 60 * 1000L,
        maxGapMs: Long = 30 * 60 * 1000L,
    ): List<Pt> {
        // Finished stops with their durations; they are sorted and trimmed only after every fix
        // has been seen.
        val places = ArrayList<TimedPoint>()
        // The fixes of the stop being built: its first fix is the anchor that distance is measured
        // from, and its last fix is the one time gaps are measured from.
        var cluster = ArrayList<com.velsania.smltrack.vps.GpsFixFilter.GpsFix>()
        // Close the current cluster; it becomes a place only when it spans at
        // least minDurationMs, shorter stops are dropped.
        fun flushCluster() {
            // A lone fix has no duration, so a cluster of one is always dropped.
            if (cluster.size >= 2) {
                val dur = cluster.last().atMillis - cluster.first().atMillis
                if (dur >= minDurationMs) {
                    // The place is the plain mean of the cluster's coordinates, not its anchor.
                    val lat = cluster.map { it.lat }.average()
                    val lng = cluster.map { it.lng }.average()
                    places.add(
                        TimedPoint(Pt(lat, lng), dur)
                    )
                }
            }
            cluster = ArrayList()
        }

        // Example with the defaults: valid fixes at 0, 20, 50 and 70 min, all within 60 m of the
        // first, form one cluster because no gap exceeds 30 min, and the 70 min span makes it a
        // place; a 31 min gap anywhere would split it.
        for (f in fixes) {
            val p = Pt(f.lat, f.lng)
            // Invalid fixes are skipped before the gap check, so the gap spans them and is
            // measured from the last valid fix.
            if (!isValidPoint(p)) continue
            if (cluster.isEmpty()) {
                cluster.add(f)
                continue
            }
            val anchor = cluster.first()
            val anchorPt = Pt(anchor.lat, anchor.lng)
            val gap = f.atMillis - cluster.last().atMillis
            // The fix that breaks a cluster is not lost: after the flush it becomes the first fix
            // and anchor of the next cluster.
            if (gap > maxGapMs || distance(anchorPt, p) > maxDistanceM) {
                flushCluster()
            }
            cluster.add(f)
        }
        // Closes the final cluster, which the loop itself never evaluates.
        flushCluster()
        // Longest stay first, and only the first few survive.
        return places
            .sortedByDescending { it.durationMs }
            .take(6)
            .map { it.pt }
    }

    /**
     * Clean raw points: drop 0/0 + out-of-range junk, thin jittery dups to
     * ≥ [minStepM] apart, then REQUIRE motion (span ≥ 40 m) and tag which
     * points are inside a site. Returns null when there's no trustworthy
     * movement.
     */
    fun buildTrail(
        raw: List<Pt>,
        sites: List<SiteShape>,
        minStepM: Double = MIN_STEP_M,
    ): Trail? {
        // 1) drop invalid coordinates (emulator "0,0", null island, NaN).
        val valid = raw.filter { isValidPoint(it) }
        // Fewer than two valid fixes cannot form a line.
        if (valid.size < 2) return null

        // 2) thin: keep a point only once it has moved ≥ minStepM from the
        //    last kept one (removes the GPS jitter). The first fix is always
        //    kept; the last fix is added when it is ≥ 3 m from the last kept one.
        val trimmed = ArrayList<Pt>(valid.size)
        for (p in valid) {
            // Distance is measured from the last kept point, not the previous raw fix, so slow
            // drift builds up until it crosses minStepM; for example, with 12 m and fixes 5 m
            // apart, every third fix is kept.
            if (trimmed.isEmpty() || distance(trimmed.last(), p) >= minStepM) trimmed.add(p)
        }
        // Identity check: if thinning already kept the final fix, it is not added twice. With
        // minStepM 12, a final fix 5 m past the last kept point is still added, while one 2 m past
        // is dropped.
        if (trimmed.last() !== valid.last() &&
            distance(trimmed.last(), valid.last()) >= 3.0
        ) {
            trimmed.add(valid.last())
        }
        // Reached when every fix stays within minStepM of the first and the final fix is under 3 m
        // from it.
        if (trimmed.size < 2) return null

        // 3) true movement = bounding box spans real distance. A stationary /
        //    jittery clump has a tiny span → reject (no fake lines from drift).
        val minLat = trimmed.minOf { it.lat }
        val maxLat = trimmed.maxOf { it.lat }
        val minLng = trimmed.minOf { it.lng }
        val maxLng = trimmed.maxOf { it.lng }
        // Uses the box diagonal, so a 30 m by 30 m wander (about 42 m) passes, while a walk
        // confined to a 28 m square (about 39.6 m) fails.
        if (distance(Pt(minLat, minLng), Pt(maxLat, maxLng)) < MIN_TRAIL_SPAN_M) return null

        // 4) tag vertices that lie inside a site.
        val atSite = trimmed.map { isAtSite(it, sites) }
        return Trail(trimmed, atSite)
    }

    /** Total great-circle length (m) of the walked line, summed point-to-point. */
    fun pathLength(points: List<Pt>): Double {
        var total = 0.0
        // Empty or single-point lists give 0.
        for (i in 1 until points.size) total += distance(points[i - 1], points[i])
        return total
    }

    /**
     * Project [points] into a [width]x[height] px box, preserving
     * geographic proportions (equirectangular, cos(lat)-corrected) and
     * centered with at least [pad] px margin. Y is flipped so north is up.
     */
    fun projectToScreen(
        points: List<Pt>,
        width: Float,
        height: Float,
        pad: Float,
    ): List<ScreenPt> {
        // A box no larger than twice the padding leaves no drawing area, so nothing is drawn.
        if (points.isEmpty() || width <= pad * 2 || height <= pad * 2) return emptyList()
        // Longitude is scaled by the cosine of the mean latitude so that east-west and north-south
        // distances map to comparable pixel lengths.
        val cosLat = cos(Math.toRadians(points.map { it.lat }.average()))
        val xs = points.map { it.lng * cosLat }
        val ys = points.map { it.lat }
        val minX = xs.min(); val maxX = xs.max()
        val minY = ys.min(); val maxY = ys.max()
        // The floor avoids dividing by zero when all points share a longitude or a latitude.
        val w = (maxX - minX).coerceAtLeast(1e-9)
        val h = (maxY - minY).coerceAtLeast(1e-9)
        // One scale for both axes keeps proportions, and the tighter axis decides it. Example:
        // width 100, height 80, pad 10 and spans 0.002 by 0.001 give scales 40000 and 60000, so
        // 40000 is used; the trail is 80 by 40 px, and offsets 10 and 20 center it.
        val scale = minOf((width - 2 * pad) / w, (height - 2 * pad) / h)
        val offX = (width - w * scale) / 2.0
        val offY = (height - h * scale) / 2.0

        return points.indices.map { i ->
            val sx = offX + (xs[i] - minX) * scale
            val sy = offY + (ys[i] - minY) * scale
            // Screen y grows downward, so subtracting from height puts larger latitudes higher.
            ScreenPt(sx.toFloat(), (height - sy).toFloat()) // flip Y
        }
    }

    /**
     * Project [extra] onto the SAME canvas as [points], using the projection
     * that [projectToScreen] computes for [points]. Each result is CLAMPED
     * inside the padded area, so a far-away point sits at the nearest edge
     * instead of off-screen, in the same direction from the trail.
     * The Y axis is flipped for screen.
     */
    fun projectExtraToScreen(
        points: List<Pt>,
        extra: List<Pt>,
        width: Float,
        height: Float,
        pad: Float,
    ): List<ScreenPt> {
        // Same bail-out as projectToScreen, and also empty when there are no extra points.
        if (points.isEmpty() || extra.isEmpty() || width <= pad * 2 || height <= pad * 2) {
            return emptyList()
        }
        // Same equirectangular correction as projectToScreen so the axes match.
        val cosLat = cos(Math.toRadians(points.map { it.lat }.average()))
        val xs = points.map { it.lng * cosLat }
        val ys = points.map { it.lat }
        val minX = xs.min(); val maxX = xs.max()
        val minY = ys.min(); val maxY = ys.max()
        val w = (maxX - minX).coerceAtLeast(1e-9)
        val h = (maxY - minY).coerceAtLeast(1e-9)
        // These lines must stay identical to projectToScreen's; any difference in cosLat, the
        // minimums, the scale or the offsets would shift pins relative to the trail.
        val scale = minOf((width - 2 * pad) / w, (height - 2 * pad) / h)
        val offX = (width - w * scale) / 2.0
        val offY = (height - h * scale) / 2.0

        // Clamping works on each axis separately, so a point far to the north-east lands in the
        // top-right corner of the padded area.
        return extra.map { p ->
            val sx = offX + (p.lng * cosLat - minX) * scale
            val sy = offY + (p.lat - minY) * scale
            // CLAMP to the canvas area (inside pad) so an out-of-area point is
            // pinned to the nearest edge instead of flying off as a misplaced
            // dot. Direction from the trail (left/right/up/down) is preserved.
            ScreenPt(
                sx.toFloat().coerceIn(pad, width - pad),
                (height - sy).toFloat().coerceIn(pad, height - pad),
            )
        }
    }

    /**
     * Chaikin corner-cutting: each pass replaces every segment with two
     * points at 1/4 and 3/4 of it, rounding sharp corners into smooth curves.
     * Endpoints are kept so the line still starts/ends where the walk did.
     * Returns the subdivided points and the matching per-segment site flags.
     */
    fun smoothChaikin(
        xy: List<ScreenPt>,
        atSite: List<Boolean>,
        iterations: Int = 2,
    ): Pair<List<ScreenPt>, List<Boolean>> {
        var pts = xy
        // Per-point flags become per-segment flags: a segment counts as at a site only when both
        // of its ends are. atSite must have at least as many entries as xy.
        var flags = (0 until maxOf(0, xy.size - 1)).map { atSite[it] && atSite[it + 1] }
        repeat(iterations) {
            // A two-point line has no corner to round, so it is returned with its flags unchanged;
            // with fewer than two points, flags is empty.
            if (pts.size < 3) return pts to flags
            val np = ArrayList<ScreenPt>()
            val nf = ArrayList<Boolean>()
            np.add(pts.first())
            for (i in 0 until pts.size - 1) {
                val a = pts[i]; val b = pts[i + 1]
                np.add(ScreenPt(0.75f * a.x + 0.25f * b.x, 0.75f * a.y + 0.25f * b.y))
                // The new segment ending at this 1/4 point crosses corner pts[i], spanning old
                // segments i-1 and i, so it is at a site only if both were; for i == 0 it starts
                // at the kept first point and lies inside segment 0.
                nf.add(if (i == 0) flags[0] else flags[i - 1] && flags[i])
                np.add(ScreenPt(0.25f * a.x + 0.75f * b.x, 0.25f * a.y + 0.75f * b.y))
                // The segment from the 1/4 point to the 3/4 point lies inside old segment i.
                nf.add(flags[i])
            }
            np.add(pts.last())
            // The closing segment, from the last 3/4 point to the kept end, lies inside the last
            // old segment. Example: 3 points with 2 flags become 6 points with 5 flags, so there
            // is always one flag fewer than points.
            nf.add(flags.last())
            pts = np
            flags = nf
        }
        return pts to flags
    }

    // ---------------------------------------------------------------- Helpers

    /**
     * Uniformly downsample [trail] to at most [maxPoints] points, keeping the
     * site flags aligned with their points.
     */
    fun decimateTrail(trail: Trail, maxPoints: Int): Trail {
        // Already small enough, so the same instance is returned.
        if (trail.points.size <= maxPoints) return trail
        val idx = com.velsania.smltrack.vps.GpsFixFilter.sampleIndices(trail.points.size, maxPoints)
        // The same index list drives both lists, which keeps each flag on its point.
        return Trail(idx.map { trail.points[it] }, idx.map { trail.atSite[it] })
    }

    /**
     * Walked distance (m) between consecutive fixes. Legs with a time gap
     * under 5 s or over 10 min, with an invalid endpoint, with an endpoint
     * inside a site, or with a speed of at most 5 km/h or above 50 m/s are
     * ignored.
     */
    fun walkedDistance(
        fixes: List<com.velsania.smltrack.vps.GpsFixFilter.GpsFix>,
        sites: List<SiteShape>,
    ): Double {
        var total = 0.0
        for (i in 1 until fixes.size) {
            val a = fixes[i - 1]; val b = fixes[i]
            // Seconds between the fixes; the value is negative when fixes are out of order, and
            // the under-5 s check then skips the leg.
            val dt = (b.atMillis - a.atMillis) / 1000.0
            // Skip too-short and very-long time gaps (phone offline).
            if (dt < 5.0 || dt * 1000.0 > 10 * 60_000.0) continue
            val pa = Pt(a.lat, a.lng); val pb = Pt(b.lat, b.lng)
            if (!isValidPoint(pa) || !isValidPoint(pb)) continue
            // Legs touching a site are not counted.
            if (isAtSite(pa, sites) || isAtSite(pb, sites)) continue
            val d = distance(pa, pb)
            val speed = d / dt
            // Skip near-stationary drift (≤ 5 km/h) and jumps/outliers.
            if (speed <= 1.3888888888888888 || speed > 50.0) continue // > ~180 km/h — teleport/outlier
            total += d
        }
        return total
    }

    /**
     * True when [p] sits INSIDE any site (either the polygon or circle area).
     * Hit-tests reuse AttendanceRules, keeping the geofence rule in one place.
     */
    fun isAtSite(p: Pt, sites: List<SiteShape>): Boolean {
        // With no sites, no point is inside one.
        if (sites.isEmpty()) return false
        return sites.any { site ->
            if (site.polygon.size >= 3) {
                val point = AttendanceRules.Point(p.lat, p.lng)
                val poly = site.polygon.map { AttendanceRules.Point(it.lat, it.lng) }
                AttendanceRules.insidePolygon(point, 1.0, poly)
            } else {
                // A zero or negative radius never matches, so a site with neither a polygon nor a
                // radius contains no point.
                site.radiusM > 0 && AttendanceRules.insideCircle(
                    AttendanceRules.Point(p.lat, p.lng),
                    1.0,
                    AttendanceRules.Point(site.center.lat, site.center.lng),
                    site.radiusM,
                )
            }
        }
    }

    /**
     * Rejects non-finite coordinates, out-of-range coordinates and the exact 0,0 point; the
     * clustering, trail and distance functions check fixes with it before measuring.
     */
    fun isValidPoint(p: Pt): Boolean {
        if (p.lat.isNaN() || p.lat.isInfinite() ||
            p.lng.isNaN() || p.lng.isInfinite()
        ) return false
        if (abs(p.lat) > 90.0 || abs(p.lng) > 180.0) return false
        // Only the exact 0,0 pair is rejected; a fix with any nonzero coordinate passes this
        // check.
        if (p.lat == 0.0 && p.lng == 0.0) return false // emulator/no-fix sentinel
        return true
    }

    /**
     * All meter distances in this object come from AttendanceRules.distance, so every threshold
     * here uses its units.
     */
    private fun distance(a: Pt, b: Pt): Double =
        AttendanceRules.distance(
            AttendanceRules.Point(a.lat, a.lng),
            AttendanceRules.Point(b.lat, b.lng),
        )
}
