/*
 * Holds one corner of a geofence polygon as latitude and longitude in degrees.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class LatLngDto(
    @SerializedName("lat") val lat: Double,
    @SerializedName("lng") val lng: Double
)
