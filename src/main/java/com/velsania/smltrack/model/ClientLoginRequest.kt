/*
 * Login payload: action defaults to "login", so callers supply only secret, username and
 * passwordHash.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class ClientLoginRequest(
    @c_2("secret") val secret: String,
    @c_2("action") val action: String = "login",
    @c_2("username") val username: String,
    @c_2("passwordHash") val passwordHash: String
)
