/*
 * The answer to a location proposal: status and message like BackendResponse, plus the id and the
 * code the backend gave the proposal; any of them may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class LocationProposalResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("proposalCode") val proposalCode: String?,
    @SerializedName("id") val id: String?
)
