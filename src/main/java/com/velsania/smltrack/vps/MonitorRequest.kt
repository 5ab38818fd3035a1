/*
 * Clears the notice flag, flushes any queued offline punches, calls the monitor endpoint, then
 * applies a "leave" payload with no location or note.
 */
package com.velsania.smltrack.vps

import java.util.concurrent.CancellationException

internal class MonitorRequest(private val owner: AttendanceCard) {
    suspend operator fun invoke() {
        owner.setShowingNotice(false)
        // Flush punches queued while offline.
        if (OfflinePunchQueue.queueSize(owner.getAppContext()) > 0) {
            OfflinePunchQueue.syncQueue(owner.getAppContext())
        }
        val path = "/v1/monitor"
        try {
            owner.getVpsApi().get(path)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Only network errors raise the notice; other failures are ignored and the leave
            // payload is still applied.
            if (OfflinePunchQueue.isNetworkError(e)) owner.setShowingNotice(true)
        }
        owner.applyAttendance(owner.buildPayload("leave", null, null, null))
    }
}
