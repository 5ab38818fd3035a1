/*
 * Stores a completed visit: the user, the normalised project key, the display name and the visit
 * time text.
 */
package com.velsania.smltrack.data

data class SiteVisitEntity(
    val username: String,
    val projectKey: String,
    val projectName: String,
    val visitedAt: String,
)
