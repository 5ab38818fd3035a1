/*
 * Pairs a status with one HomeData value; either may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class HomeResponse(
    @c_2("status") val status: String?,
    @c_2("data") val data: HomeData?
)
