/*
 * Returns a new random, version 4, UUID string on every call.
 */
package com.velsania.smltrack.vps

import java.util.UUID

private object RandomUuidSupplier : () -> String {
    override fun invoke(): String = UUID.randomUUID().toString()
}
