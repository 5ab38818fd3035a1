/*
 * Holds one item with a project name plus jamMasuk and jamAkhir, all as nullable strings.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class AktivitasItem(
    @c_2("projectName") val projectName: String?,
    @c_2("jamMasuk") val jamMasuk: String?,
    @c_2("jamAkhir") val jamAkhir: String?
)
