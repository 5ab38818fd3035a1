/*
 * Holds one corner of a geofence polygon as latitude and longitude in degrees.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class LatLngDto(
    @c_2("lat") val lat: Double,
    @c_2("lng") val lng: Double
)
