/*
 * Holds the reports found under the data key, and the list itself may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class LaporanListResponse(
    @c_2("data") val data: List<Laporan>?
)
