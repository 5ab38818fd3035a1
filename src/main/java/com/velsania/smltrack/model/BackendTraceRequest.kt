/*
 * Bundles one location fix for a user and device, with accuracy, speed and a string timestamp;
 * only the two project fields may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

/**
 * Action defaults to "trace", so callers leave it out for ordinary fixes.
 */
data class BackendTraceRequest(
    @SerializedName("secret") val secret: String,
    @SerializedName("action") val action: String = "trace",
    @SerializedName("username") val username: String,
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("accuracy") val accuracy: Float,
    @SerializedName("speed") val speed: Float,
    @SerializedName("timestamp") val timestamp: String,
    @SerializedName("projectId") val projectId: String?,
    @SerializedName("projectName") val projectName: String?
)
