/*
 * A proposed work location kept on the phone: the point the user proposed, the project id it is
 * known by ("USUL-..."), and the verification status the backend last gave it.
 */
package com.velsania.smltrack.util

data class LocalProposalGeofence(
    val proposalId: String,
    val projectId: String,
    val projectName: String,
    val latitude: Double,
    val longitude: Double,
    val status: String
)
