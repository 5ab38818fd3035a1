/*
 * Resumes the nullable-location continuation with whatever location arrives, including null, while
 * it is still active.
 */
package com.velsania.smltrack.vps

import android.location.Location
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

private class LocationResumer(private val continuation: CancellableContinuation<Location?>) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        if (continuation.isActive) continuation.resume(location)
    }
}
