/*
 * Turns a location failure into a null result, so the waiting coroutine continues without a
 * location instead of throwing.
 */
package com.velsania.smltrack.vps

import android.location.Location
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import com.google.android.gms.tasks.OnFailureListener

private class NullLocationFallback(
    private val continuation: CancellableContinuation<Location?>,
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        if (continuation.isActive) continuation.resume(null)
    }
}
