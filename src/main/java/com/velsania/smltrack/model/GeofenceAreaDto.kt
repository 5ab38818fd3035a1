/*
 * Describes one project's geofence area; every field is nullable, so callers must handle missing
 * values.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class GeofenceAreaDto(
    @SerializedName("projectId") val projectId: String?,
    @SerializedName("projectName") val projectName: String?,
    @SerializedName("polygon") val polygon: List<LatLngDto>?,
    @SerializedName("responsibleUsernames") val responsibleUsernames: List<String>?
)
