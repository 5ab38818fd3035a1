/*
 * Pairs a project with its area polygon, responsible usernames and field flag.
 */
package com.velsania.smltrack.util

data class GeofenceArea(
    val projectId: String,
    val projectName: String,
    val polygon: List<LatLng>,
    val responsibleUsernames: List<String> = emptyList(),
    val countsAsField: Boolean = true
)
