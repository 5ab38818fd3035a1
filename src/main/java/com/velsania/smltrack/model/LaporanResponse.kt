/*
 * The legacy server's answer about one report (created or asked for): status, message and the
 * report under data; any of them may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class LaporanResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: Laporan?
)
