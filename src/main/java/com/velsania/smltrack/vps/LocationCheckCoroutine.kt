/*
 * Suspendable action that just runs the owning card's location check.
 */
package com.velsania.smltrack.vps

internal class LocationCheckCoroutine(private val owner: AttendanceCard) {
    suspend operator fun invoke() {
        owner.runLocationCheck()
    }
}
