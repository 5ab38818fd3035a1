/*
 * Holds the reports found under the data key, and the list itself may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class LaporanListResponse(
    @SerializedName("data") val data: List<Laporan>?
)
