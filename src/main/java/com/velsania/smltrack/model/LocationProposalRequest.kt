/*
 * Request body for proposing a new work location; action defaults to location_proposal, the key
 * travels as secret like in the other requests, and the reason may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class LocationProposalRequest(
    @SerializedName("secret") val apiKey: String,
    @SerializedName("action") val action: String = "location_proposal",
    @SerializedName("username") val username: String,
    @SerializedName("locationName") val locationName: String,
    @SerializedName("reason") val reason: String?,
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("proofPhotoBase64") val proofPhotoBase64: String
)
