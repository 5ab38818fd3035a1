/*
 * Holds the backend's status for one proposed work location; every field is nullable, so callers
 * drop entries that lack a project or a position.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class ProposalStatusDto(
    @c_2("proposalId") val proposalId: String?,
    @c_2("projectId") val projectId: String?,
    @c_2("projectName") val projectName: String?,
    @c_2("latitude") val latitude: Double?,
    @c_2("longitude") val longitude: Double?,
    @c_2("status") val status: String?
)
