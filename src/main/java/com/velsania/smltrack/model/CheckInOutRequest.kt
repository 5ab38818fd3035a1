/*
 * Carries a user request whose action has no default and must always be set; coordinates, project
 * fields and address may be null, so no position is required.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class CheckInOutRequest(
    @c_2("secret") val secret: String,
    @c_2("action") val action: String,
    @c_2("username") val username: String,
    @c_2("latitude") val latitude: Double?,
    @c_2("longitude") val longitude: Double?,
    @c_2("projectId") val projectId: String?,
    @c_2("projectName") val projectName: String?,
    @c_2("address") val address: String?
)
