/*
 * Holds one jadwal entry; tanggal stays an unparsed String and any field may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class JadwalItem(
    @SerializedName("tanggal") val startDate: String?,
    @SerializedName("jamMulai") val startTime: String?,
    @SerializedName("judul") val title: String?,
    @SerializedName("projectName") val location: String?,
    @SerializedName("keterangan") val keterangan: String?
)
