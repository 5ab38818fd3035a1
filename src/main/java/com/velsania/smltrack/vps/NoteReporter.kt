/*
 * Callback that takes a note and submits an attendance payload built from the stored place and
 * location.
 */
package com.velsania.smltrack.vps

import android.location.Location

internal class NoteReporter(
    private val owner: AttendanceCard,
    private val place: String,
    private val location: Location,
) : (String) -> Unit {
    override fun invoke(note: String) {
        owner.applyAttendance(owner.buildPayload(place, location, null, note))
    }
}
