/*
 * Pairs a status with geofence areas; either may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class GeofenceResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("data") val data: List<GeofenceAreaDto>?
)
