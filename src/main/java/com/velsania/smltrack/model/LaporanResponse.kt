/*
 * The legacy server's answer about one report (created or asked for): status, message and the
 * report under data; any of them may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class LaporanResponse(
    @c_2("status") val status: String?,
    @c_2("message") val message: String?,
    @c_2("data") val data: Laporan?
)
