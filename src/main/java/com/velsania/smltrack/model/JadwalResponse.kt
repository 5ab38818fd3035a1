/*
 * Pairs a status with a list of JadwalItem; either may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class JadwalResponse(
    @c_2("status") val status: String?,
    @c_2("data") val data: List<JadwalItem>?
)
