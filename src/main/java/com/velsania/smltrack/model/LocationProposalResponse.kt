/*
 * The answer to a location proposal: status and message like BackendResponse, plus the id and the
 * code the backend gave the proposal; any of them may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class LocationProposalResponse(
    @c_2("status") val status: String?,
    @c_2("message") val message: String?,
    @c_2("proposalCode") val proposalCode: String?,
    @c_2("id") val id: String?
)
