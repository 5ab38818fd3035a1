/*
 * Completion handler that calls cancel() on its token and ignores the cause.
 */
package com.velsania.smltrack.vps

import com.google.android.gms.tasks.CancellationTokenSource

private class CancelHandler(private val token: CancellationTokenSource) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        token.cancel()
    }
}
