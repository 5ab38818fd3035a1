package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

/**
 * BE returns: { status, changed, version, data: [GeofenceAreaDto], proposals?: [ProposalStatusDto] }
 */
data class ConfigStatusResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("changed") val changed: Boolean?,
    @SerializedName("version") val version: String?,
    @SerializedName("data") val data: List<GeofenceAreaDto>?,
    @SerializedName("proposals") val proposals: List<ProposalStatusDto>?
)
