/*
 * The geofence lookup GeofenceManager gives the daily recap and the home screen: a point inside a
 * saved work area's polygon, one outside it, and one beside a proposed location.
 */
package com.velsania.smltrack.util

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GeofenceLookupTest {
    private val manager = GeofenceManager(RuntimeEnvironment.getApplication())

    @Test
    fun findsTheAreaHoldingThePointForItsStaff() {
        // An L-shaped site: the notch at its upper right is outside.
        val site = listOf(LatLng(-6.20, 106.80), LatLng(-6.20, 106.82), LatLng(-6.19, 106.82),
            LatLng(-6.19, 106.81), LatLng(-6.18, 106.81), LatLng(-6.18, 106.80))
        manager.saveAreas(listOf(GeofenceArea("P1", "Gudang", site, listOf("budi"))))

        assertEquals("P1", manager.findContainingArea(-6.195, 106.815, "budi")?.projectId)
        assertEquals("P1", manager.findContainingArea(-6.185, 106.805, "budi")?.projectId)
        assertNull(manager.findContainingArea(-6.185, 106.815, "budi"))
        assertNull(manager.findContainingArea(-6.195, 106.815, "sari"))
    }

    @Test
    fun proposalCountsAsFieldOnlyOnceApproved() {
        manager.saveNewPendingProposal("7", "USUL-12-A", "Pos Baru", -6.3, 106.9)
        val pending = manager.findContainingArea(-6.3003, 106.9, "budi")
        assertEquals("USUL-12-A", pending?.projectId)
        assertFalse(pending!!.countsAsField)
        assertNull(manager.findContainingArea(-6.31, 106.9, "budi"))

        manager.syncProposalStatuses(listOf(LocalProposalGeofence("7", "USUL-12-A", "Pos Baru", -6.3, 106.9, "Disetujui")))
        assertEquals(setOf("USUL-12-A"), manager.approvedProposalIds())
        assertTrue(manager.findContainingArea(-6.3003, 106.9, "budi")!!.countsAsField)
    }
}
