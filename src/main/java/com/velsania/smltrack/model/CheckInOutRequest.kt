/*
 * Carries a user request whose action has no default and must always be set; coordinates, project
 * fields and address may be null, so no position is required.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class CheckInOutRequest(
    @SerializedName("secret") val secret: String,
    @SerializedName("action") val action: String,
    @SerializedName("username") val username: String,
    @SerializedName("latitude") val latitude: Double?,
    @SerializedName("longitude") val longitude: Double?,
    @SerializedName("projectId") val projectId: String?,
    @SerializedName("projectName") val projectName: String?,
    @SerializedName("address") val address: String?
)
