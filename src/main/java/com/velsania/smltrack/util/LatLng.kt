/*
 * A geographic point in degrees, as one corner of a GeofenceArea polygon.
 */
package com.velsania.smltrack.util

data class LatLng(val lat: Double, val lng: Double)
