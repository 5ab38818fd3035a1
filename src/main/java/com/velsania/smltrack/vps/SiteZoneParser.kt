/*
 * Reads a site's own geometry plus its optional zones array into GeofenceChecker.Zone values. The
 * geofence test and the map shapes then both derive from the same parseZones result. Missing
 * numeric fields are carried as NaN rather than rejected.
 */
package com.velsania.smltrack.vps

import org.json.JSONObject

/**
 * Parse geofence sebuah site dari objek JSON site (field
 * geometryType/latitude/longitude/radiusM/polygon) + zona tambahannya (zones).
 */
object SiteZoneParser {

    private fun parseZone(obj: JSONObject): GeofenceChecker.Zone {
        // Any geometryType other than "polygon", including a missing one, makes this a circle
        // zone.
        val isPolygon = obj.optString("geometryType") == "polygon"
        val lat = obj.optDouble("latitude")
        val lng = obj.optDouble("longitude")
        val radiusM = obj.optDouble("radiusM")
        val polygon = VpsSessionHelper.parseObjects(obj.optJSONArray("polygon")).map {
            AttendanceRules.Point(it.optDouble("lat"), it.optDouble("lng"))
        }
        return GeofenceChecker.Zone(isPolygon, lat, lng, radiusM, polygon)
    }

    /** Titik & akurasi berada di dalam geofence circle ATAU polygon site (accuracy-aware). */
    fun isInsideSite(site: JSONObject, point: AttendanceRules.Point, accuracyM: Double): Boolean =
        GeofenceChecker.isInsideAnyZone(parseZones(site), point, accuracyM)

    /** Parse site + zona tambahan jadi bentuk peta (lingkaran/polygon). */
    fun toMapShapes(site: JSONObject): List<GpsTrackProcessor.SiteShape> {
        return parseZones(site).map { z ->
            val center = GpsTrackProcessor.Pt(z.lat, z.lng)
            // A missing radius arrives as NaN and is drawn as 0. The ring is copied whatever the
            // zone's geometryType is.
            val rM = if (z.radiusM.isFinite()) z.radiusM else 0.0
            val poly = z.ring.map { GpsTrackProcessor.Pt(it.lat, it.lng) }
            GpsTrackProcessor.SiteShape(center, rM, poly)
        }
    }

    /**
     * The site's own zone always comes first, so the list is never empty, even when "zones" is
     * absent.
     */
    fun parseZones(site: JSONObject): List<GeofenceChecker.Zone> {
        val primary = parseZone(site)
        val additional = VpsSessionHelper.parseObjects(site.optJSONArray("zones"))
            .map { parseZone(it) }
        return listOf(primary) + additional
    }
}
