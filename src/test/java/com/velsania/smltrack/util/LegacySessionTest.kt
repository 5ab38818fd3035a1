/*
 * The legacy session kept by SessionManager across instances and its end, and the mock-location
 * verdict the tracking service relies on.
 */
package com.velsania.smltrack.util

import android.app.Application
import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Runs under Robolectric with a plain Application, so every SessionManager built here works
 * against the same application context for the whole test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LegacySessionTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun sessionSurvivesANewInstanceUntilLogout() {
        // A fresh state starts logged out. The values set next are read back through separate
        // instances, which shows they outlive the instance that wrote them.
        assertFalse(SessionManager(context).isLoggedIn())
        SessionManager(context).apply {
            token = "client-session-budi"
            username = "budi"
            personName = "Budi Santoso"
            confirmVendorSetupForCurrentVersion()
        }
        val again = SessionManager(context)
        assertTrue(again.isLoggedIn())
        assertEquals("budi", again.getUsername())
        assertEquals("Budi Santoso", again.personName)
        assertTrue(again.isVendorSetupConfirmedForCurrentVersion())
        // The device id is created once and then reused, so two separate instances must return the
        // same value.
        assertEquals(again.getOrCreateDeviceId(context), SessionManager(context).getOrCreateDeviceId(context))

        // Clearing the token alone is enough to make isLoggedIn false on a new instance.
        again.token = null
        assertFalse(SessionManager(context).isLoggedIn())
    }

    @Test
    fun mockedFixesAreTold() {
        // A fix built without the mock flag must not be reported as mocked. Setting isMock on the
        // same object flips the verdict.
        val fix = Location("gps").apply { latitude = -6.2; longitude = 106.8 }
        assertFalse(FakeGpsDetector.isMockLocation(fix))
        fix.isMock = true
        assertTrue(FakeGpsDetector.isMockLocation(fix))
    }
}
