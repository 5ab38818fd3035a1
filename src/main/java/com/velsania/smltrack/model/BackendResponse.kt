/*
 * Holds a reply with a nullable status and message; name is null unless a value is given.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class BackendResponse(
    @c_2("status") val status: String?,
    @c_2("message") val message: String?,
    @c_2("name") val name: String? = null
)
