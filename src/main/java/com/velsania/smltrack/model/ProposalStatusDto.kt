/*
 * Holds the backend's status for one proposed work location; every field is nullable, so callers
 * drop entries that lack a project or a position.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class ProposalStatusDto(
    @SerializedName("proposalId") val proposalId: String?,
    @SerializedName("projectId") val projectId: String?,
    @SerializedName("projectName") val projectName: String?,
    @SerializedName("latitude") val latitude: Double?,
    @SerializedName("longitude") val longitude: Double?,
    @SerializedName("status") val status: String?
)
