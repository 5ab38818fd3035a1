/*
 * Suspendable wrapper that returns whatever the card's awaitReadiness returns.
 */
package com.velsania.smltrack.vps

private class LoadStateCoroutine(private val owner: AttendanceCard) {
    suspend operator fun invoke() = owner.awaitReadiness()
}
