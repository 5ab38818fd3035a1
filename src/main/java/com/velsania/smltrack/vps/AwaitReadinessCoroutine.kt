/*
 * Suspendable wrapper that returns whatever the card's awaitReadiness returns.
 */
package com.velsania.smltrack.vps

internal class AwaitReadinessCoroutine(private val owner: AttendanceCard) {
    suspend operator fun invoke() = owner.awaitReadiness()
}
