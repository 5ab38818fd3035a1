/*
 * Starts the sites and attendance-report requests concurrently in the given scope, then awaits
 * both and returns them as a pair.
 */
package com.velsania.smltrack.vps

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class ParallelLoader(
    private val owner: AttendanceCard,
    private val date: String,
) {
    /**
     * If either request fails, its await rethrows and no pair is returned.
     */
    suspend operator fun invoke(scope: CoroutineScope): Pair<Any?, Any?> {
        val sitesDeferred = scope.async { SitesFetcher(owner)() }
        val attendanceDeferred = scope.async { AttendanceFetcher(owner, date)() }
        // Sites result first, then today's attendance report
        val siteJson = sitesDeferred.await()
        val todayResult = attendanceDeferred.await()
        return siteJson to todayResult
    }
}
