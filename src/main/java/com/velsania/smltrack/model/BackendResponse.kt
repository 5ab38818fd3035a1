/*
 * Holds a reply with a nullable status and message; name is null unless a value is given.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class BackendResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("name") val name: String? = null
)
