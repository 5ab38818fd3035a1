/*
 * Completion handler that calls a() on its token and ignores the cause.
 */
package com.velsania.smltrack.vps

import u1.b_2

private class CancelHandler(private val token: b_2) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        token.a()
    }
}
