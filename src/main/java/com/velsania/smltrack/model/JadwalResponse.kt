/*
 * Pairs a status with a list of JadwalItem; either may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class JadwalResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("data") val data: List<JadwalItem>?
)
