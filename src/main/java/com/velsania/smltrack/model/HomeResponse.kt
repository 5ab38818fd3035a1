/*
 * Pairs a status with one HomeData value; either may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class HomeResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("data") val data: HomeData?
)
