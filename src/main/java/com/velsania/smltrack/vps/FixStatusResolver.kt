/*
 * Picks the status and trail the map screen shows from the day's points and the previous state.
 * resolve is meant to be called repeatedly, each time with the FixState it returned last, because
 * the LOCKED status, the site list, the last good trail and the SHORT status carry over only
 * through that argument. FixState is immutable; withMarks and withDistance return copies with one
 * field replaced.
 */
package com.velsania.smltrack.vps

/**
 * Single authority that turns the current fixes and the previous state into
 * the one value the UI renders.
 *
 * Decision order:
 *   1. previous state locked → [FixStatus.LOCKED]
 *   2. trail composes → [FixStatus.OK]
 *   3. had a trail   → [FixStatus.OK]  hold the last known-good shape
 *   4. no GPS        → [FixStatus.NO_GPS]
 *   5. otherwise     → [FixStatus.SHORT]
 */
object FixStatusResolver {

    /** [trail] keeps POINTS and the site flags aligned; never recombine them. */
    class FixState(
        val trail: GpsTrackProcessor.Trail?,
        val reason: FixStatus,
        val sites: List<GpsTrackProcessor.SiteShape> = emptyList(),
        val distance: Double? = null,
        /** Points drawn as pins. */
        val marks: List<GpsTrackProcessor.ScreenPt> = emptyList(),
    ) {
        fun withMarks(points: List<GpsTrackProcessor.ScreenPt>) =
            FixState(trail, reason, sites, distance, points)

        fun withDistance(d: Double?) =
            FixState(trail, reason, sites, d, marks)
    }

    enum class FixStatus { OK, LOCKED, NO_GPS, SHORT }

    /**
     * Resolve the state on the MAP screen.
     *
     * [local] is the day's recorded points.
     * [previous] is what the screen was showing a moment ago; passing it is what
     * lets a failed recompose *hold* the last good shape instead of dropping it.
     */
    fun resolve(
        local: List<GpsTrackProcessor.Pt>,
        previous: FixState?,
    ): FixState {
        // LOCKED persists as long as it is passed back in, and the returned state drops the sites,
        // distance and marks.
        if (previous?.reason == FixStatus.LOCKED) {
            return FixState(null, FixStatus.LOCKED)
        }
        val sites = previous?.sites.orEmpty()

        // Points are capped at 4500 before building and the built trail at 1500; the 8 m step is
        // finer than the 12 m default.
        if (local.size >= 2) {
            val built = GpsTrackProcessor.buildTrail(
                GpsFixFilter.decimate(local, 4500),
                sites,
                minStepM = 8.0,
            )
            // A freshly built trail carries no distance or marks; they must be added again with
            // withDistance and withMarks.
            if (built != null) {
                // Cap the point count of the built trail.
                return FixState(
                    GpsTrackProcessor.decimateTrail(
                        built,
                        1500,
                    ),
                    FixStatus.OK,
                    sites,
                )
            }
        }

        if (previous?.trail != null) {
            // Holding the old trail keeps its distance but not its marks.
            return FixState(previous.trail, FixStatus.OK, sites, previous.distance)
        }
        return when {
            local.size >= 2 -> FixState(null, FixStatus.SHORT, sites)
            // Once SHORT, the status stays SHORT instead of falling back to NO_GPS when fewer than
            // two points arrive.
            previous?.reason == FixStatus.SHORT -> FixState(null, FixStatus.SHORT, sites)
            else -> FixState(null, FixStatus.NO_GPS, sites)
        }
    }

    /** True when [gapMs] is present and at least 5000. */
    fun isLongGap(gapMs: Double?): Boolean =
        gapMs != null && gapMs >= 5000.0
}
