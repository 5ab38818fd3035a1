/*
 * Bridges a location callback into a coroutine: a non-null location resumes it, and null fails it
 * with an IllegalArgumentException carrying a user-facing message.
 */
package com.velsania.smltrack.vps

import android.location.Location
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

private class LocationCallback(
    private val continuation: CancellableContinuation<Location>,
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        // Callbacks after cancellation or an earlier resume are ignored.
        if (continuation.isActive) {
            if (location != null) continuation.resume(location)
            else continuation.resumeWithException(IllegalArgumentException("GPS belum tersedia. Pastikan layanan lokasi aktif lalu coba lagi."))
        }
    }
}
