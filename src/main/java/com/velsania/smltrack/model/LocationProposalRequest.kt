/*
 * Request body for proposing a new work location; action defaults to location_proposal, the key
 * travels as secret like in the other requests, and the reason may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class LocationProposalRequest(
    @c_2("secret") val apiKey: String,
    @c_2("action") val action: String = "location_proposal",
    @c_2("username") val username: String,
    @c_2("locationName") val locationName: String,
    @c_2("reason") val reason: String?,
    @c_2("latitude") val latitude: Double,
    @c_2("longitude") val longitude: Double,
    @c_2("proofPhotoBase64") val proofPhotoBase64: String
)
