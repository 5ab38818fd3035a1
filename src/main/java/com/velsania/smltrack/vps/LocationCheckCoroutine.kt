/*
 * Suspendable action that just runs the owning card's location check.
 */
package com.velsania.smltrack.vps

private class LocationCheckCoroutine(private val owner: AttendanceCard) {
    suspend operator fun invoke() {
        owner.runLocationCheck()
    }
}
