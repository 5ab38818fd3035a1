/*
 * Describes one project's geofence area; every field is nullable, so callers must handle missing
 * values.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class GeofenceAreaDto(
    @c_2("projectId") val projectId: String?,
    @c_2("projectName") val projectName: String?,
    @c_2("polygon") val polygon: List<LatLngDto>?,
    @c_2("responsibleUsernames") val responsibleUsernames: List<String>?
)
