/*
 * Request body for a heartbeat call; action defaults to heartbeat, so callers only supply secret,
 * username and deviceId.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class BackendHeartbeatRequest(
    @SerializedName("secret") val secret: String,
    @SerializedName("action") val action: String = "heartbeat",
    @SerializedName("username") val username: String,
    @SerializedName("deviceId") val deviceId: String
)
