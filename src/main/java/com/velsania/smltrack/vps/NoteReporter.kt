/*
 * Callback that takes a note and submits an attendance payload built from the stored action and
 * location.
 */
package com.velsania.smltrack.vps

import android.location.Location

internal class NoteReporter(
    private val owner: AttendanceCard,
    private val action: String,
    private val location: Location,
) : (String) -> Unit {
    override fun invoke(note: String) {
        owner.applyAttendance(owner.buildPayload(action, location, null, note))
    }
}
