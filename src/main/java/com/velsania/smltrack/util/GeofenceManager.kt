/*
 * Keeps the legacy work areas and the user's proposed work locations on the phone, as Gson JSON in
 * private SharedPreferences, and finds the area a point lies in. Work areas are polygons, each for
 * the usernames responsible for it (or for everyone when none is named); a proposal counts as a
 * circle of PROPOSAL_RADIUS_METERS around its point, named "Usulan • <name>", and counts as field
 * time only once the backend has approved it.
 */
package com.velsania.smltrack.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velsania.smltrack.vps.AttendanceRules

class GeofenceManager(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun saveAreas(areas: List<GeofenceArea>) {
        prefs.edit().putString(KEY_AREAS, gson.toJson(areas)).apply()
    }

    /**
     * Takes the backend's proposal statuses; local proposals the backend does not list yet (sent
     * but not yet seen there) are kept.
     */
    fun syncProposalStatuses(proposals: List<LocalProposalGeofence>) {
        val known = proposals.map { it.projectId }.toSet()
        saveProposals(proposals + loadProposals().filter { it.projectId !in known })
    }

    /** Records a proposal just sent, as awaiting verification. */
    fun saveNewPendingProposal(proposalId: String?, proposalCode: String, name: String, lat: Double, lng: Double) {
        val pending = LocalProposalGeofence(proposalId.orEmpty(), proposalCode, name, lat, lng, "Menunggu verifikasi")
        saveProposals(loadProposals().filter { it.projectId != proposalCode } + pending)
    }

    /** The project ids ("USUL-...") of the proposals the backend has approved. */
    fun approvedProposalIds(): Set<String> =
        loadProposals().filter { isApproved(it) }.map { it.projectId }.toSet()

    /**
     * The first work area of this user whose polygon holds the point, else the first proposal
     * (not rejected) within reach of it, else null.
     */
    fun findContainingArea(latitude: Double, longitude: Double, username: String): GeofenceArea? {
        val point = AttendanceRules.Point(latitude, longitude)
        loadAreas().firstOrNull { area ->
            (area.responsibleUsernames.isEmpty() || username in area.responsibleUsernames) &&
                AttendanceRules.insidePolygon(
                    point, POINT_ACCURACY_METERS, area.polygon.map { AttendanceRules.Point(it.lat, it.lng) }
                )
        }?.let { return it }
        return loadProposals().firstOrNull { proposal ->
            val center = AttendanceRules.Point(proposal.latitude, proposal.longitude)
            proposal.status.lowercase() !in REJECTED &&
                AttendanceRules.insideCircle(point, POINT_ACCURACY_METERS, center, PROPOSAL_RADIUS_METERS)
        }?.let { proposal ->
            GeofenceArea(
                projectId = proposal.projectId,
                projectName = "Usulan \u2022 ${proposal.projectName}",
                polygon = emptyList(),
                countsAsField = isApproved(proposal)
            )
        }
    }

    private fun isApproved(proposal: LocalProposalGeofence) = proposal.status.lowercase() in APPROVED

    private fun loadAreas(): List<GeofenceArea> =
        read(KEY_AREAS, object : TypeToken<List<GeofenceArea>>() {})

    private fun loadProposals(): List<LocalProposalGeofence> =
        read(KEY_PROPOSALS, object : TypeToken<List<LocalProposalGeofence>>() {})

    private fun saveProposals(proposals: List<LocalProposalGeofence>) {
        prefs.edit().putString(KEY_PROPOSALS, gson.toJson(proposals)).apply()
    }

    /** Missing or unreadable JSON reads as an empty list. */
    private fun <T> read(key: String, type: TypeToken<List<T>>): List<T> = try {
        prefs.getString(key, null)?.let { gson.fromJson(it, type) } ?: emptyList()
    } catch (_: Exception) {
        emptyList()
    }

    private companion object {
        const val PREFS = "sml_geofence"
        const val KEY_AREAS = "areas"
        const val KEY_PROPOSALS = "proposals"
        const val PROPOSAL_RADIUS_METERS = 100.0
        /** A stored point has no accuracy; the rules take 1 m, as GpsTrackProcessor's site test does. */
        const val POINT_ACCURACY_METERS = 1.0
        val APPROVED = setOf("disetujui", "approved")
        val REJECTED = setOf("ditolak", "rejected")
    }
}
