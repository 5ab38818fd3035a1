/*
 * Suspendable request for the site list from the /v1/sites endpoint.
 */
package com.velsania.smltrack.vps

internal class SitesFetcher(private val owner: AttendanceCard) {
    suspend operator fun invoke() = owner.getVpsApi().get("/v1/sites")
}
