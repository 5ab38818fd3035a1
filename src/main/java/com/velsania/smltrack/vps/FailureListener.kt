/*
 * Failure listener that resumes the location continuation with the reported exception, unless it
 * is no longer active.
 */
package com.velsania.smltrack.vps

import android.location.Location
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import com.google.android.gms.tasks.OnFailureListener

private class FailureListener(private val continuation: CancellableContinuation<Location>) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        if (continuation.isActive) continuation.resumeWithException(exception)
    }
}
