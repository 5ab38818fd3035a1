/*
 * Suspendable action that saves the captured attendance payload through the owning card.
 */
package com.velsania.smltrack.vps

import org.json.JSONObject

internal class SaveAttendanceCoroutine(
    private val owner: AttendanceCard,
    private val payload: JSONObject,
) {
    suspend operator fun invoke() {
        owner.saveAttendance(payload)
    }
}
