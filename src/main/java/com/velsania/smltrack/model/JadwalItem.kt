/*
 * Holds one jadwal entry; tanggal stays an unparsed String and any field may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class JadwalItem(
    @c_2("tanggal") val startDate: String?,
    @c_2("jamMulai") val startTime: String?,
    @c_2("judul") val title: String?,
    @c_2("projectName") val location: String?,
    @c_2("keterangan") val keterangan: String?
)
