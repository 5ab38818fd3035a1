/*
 * Requests the session user's attendance report for one day; date fills both from and to.
 */
package com.velsania.smltrack.vps

internal class AttendanceFetcher(
    private val owner: AttendanceCard,
    private val date: String,
) {
    suspend operator fun invoke() =
        owner.getVpsApi().get("/v1/reports/attendance?from=$date&to=$date&userId=${owner.sessionStoreOf().getUserId()}")
}
