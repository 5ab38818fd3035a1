/*
 * Holds one user's ongoing stay at a project, with its entry and last-seen times.
 */
package com.velsania.smltrack.data

data class SitePresenceEntity(
    val username: String,
    val projectKey: String,
    val projectName: String,
    val enteredAtMillis: Long,
    val lastSeenAtMillis: Long,
)
