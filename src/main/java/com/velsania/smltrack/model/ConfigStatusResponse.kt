package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

/**
 * BE returns: { status, changed, version, data: [GeofenceAreaDto], proposals?: [ProposalStatusDto] }
 */
data class ConfigStatusResponse(
    @c_2("status") val status: String?,
    @c_2("changed") val changed: Boolean?,
    @c_2("version") val version: String?,
    @c_2("data") val data: List<GeofenceAreaDto>?,
    @c_2("proposals") val proposals: List<ProposalStatusDto>?
)
