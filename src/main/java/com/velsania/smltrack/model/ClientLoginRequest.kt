/*
 * Login payload: action defaults to "login", so callers supply only secret, username and
 * passwordHash.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class ClientLoginRequest(
    @SerializedName("secret") val secret: String,
    @SerializedName("action") val action: String = "login",
    @SerializedName("username") val username: String,
    @SerializedName("passwordHash") val passwordHash: String
)
