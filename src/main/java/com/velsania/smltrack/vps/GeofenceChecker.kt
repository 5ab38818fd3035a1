package com.velsania.smltrack.vps

/** Cek geofence murni. */
object GeofenceChecker {
    // satu zona geofence: lingkaran (lat/lng/radiusM) atau polygon (ring)
    data class Zone(
        val polygon: Boolean,
        val lat: Double,
        val lng: Double,
        val radiusM: Double,
        val ring: List<AttendanceRules.Point>,
    )

    /** Titik berada di dalam minimal satu zone, dengan memperhitungkan akurasi. */
    fun isInsideAnyZone(
        zones: List<Zone>,
        point: AttendanceRules.Point,
        accuracyM: Double,
    ): Boolean = zones.any { z ->
        if (z.polygon) AttendanceRules.insidePolygon(point, accuracyM, z.ring)
        else AttendanceRules.insideCircle(point, accuracyM, AttendanceRules.Point(z.lat, z.lng), z.radiusM)
    }
}
