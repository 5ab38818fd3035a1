/*
 * Holds one jadwal entry; tanggal stays an unparsed String and any field may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class JadwalItem(
    @c_2("tanggal") val tanggal: String?,
    @c_2("judul") val judul: String?,
    @c_2("projectName") val projectName: String?,
    @c_2("keterangan") val keterangan: String?
)
