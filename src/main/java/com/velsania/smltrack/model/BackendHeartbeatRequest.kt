/*
 * Request body for a heartbeat call; action defaults to heartbeat, so callers only supply secret,
 * username and deviceId.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class BackendHeartbeatRequest(
    @c_2("secret") val secret: String,
    @c_2("action") val action: String = "heartbeat",
    @c_2("username") val username: String,
    @c_2("deviceId") val deviceId: String
)
