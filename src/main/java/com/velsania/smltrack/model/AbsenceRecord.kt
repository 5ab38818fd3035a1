/*
 * Holds one absence entry whose fields are all nullable strings, so any of its keys may be
 * missing.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class AbsenceRecord(
    @SerializedName("id") val id: String?,
    @SerializedName("date") val date: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("check_in") val checkIn: String?,
    @SerializedName("check_out") val checkOut: String?
)
