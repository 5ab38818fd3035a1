/*
 * Tells whether a fix came from a mock location app; such fixes are neither stored nor sent.
 */
package com.velsania.smltrack.util

import android.location.Location
import android.os.Build

object FakeGpsDetector {
    /** Location.isMock exists from API 31; older releases use the deprecated provider flag. */
    fun isMockLocation(location: Location): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            location.isMock
        } else {
            @Suppress("DEPRECATION")
            location.isFromMockProvider
        }
}
