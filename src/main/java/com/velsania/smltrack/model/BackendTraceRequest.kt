/*
 * Bundles one location fix for a user and device, with accuracy, speed and a string timestamp;
 * only the two project fields may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

/**
 * Action defaults to "trace", so callers leave it out for ordinary fixes.
 */
data class BackendTraceRequest(
    @c_2("secret") val secret: String,
    @c_2("action") val action: String = "trace",
    @c_2("username") val username: String,
    @c_2("deviceId") val deviceId: String,
    @c_2("latitude") val latitude: Double,
    @c_2("longitude") val longitude: Double,
    @c_2("accuracy") val accuracy: Float,
    @c_2("speed") val speed: Float,
    @c_2("timestamp") val timestamp: String,
    @c_2("projectId") val projectId: String?,
    @c_2("projectName") val projectName: String?
)
