/*
 * Holds one absence entry whose fields are all nullable strings, so any of its keys may be
 * missing.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class AbsenceRecord(
    @c_2("id") val id: String?,
    @c_2("date") val date: String?,
    @c_2("status") val status: String?,
    @c_2("check_in") val checkIn: String?,
    @c_2("check_out") val checkOut: String?
)
