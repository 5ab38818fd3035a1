/*
 * Pairs a status with geofence areas; either may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class GeofenceResponse(
    @c_2("status") val status: String?,
    @c_2("data") val data: List<GeofenceAreaDto>?
)
