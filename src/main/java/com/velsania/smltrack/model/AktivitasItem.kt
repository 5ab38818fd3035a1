/*
 * Holds one item with a project name plus jamMasuk and jamAkhir, all as nullable strings.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class AktivitasItem(
    @SerializedName("projectName") val projectName: String?,
    @SerializedName("jamMasuk") val jamMasuk: String?,
    @SerializedName("jamAkhir") val jamAkhir: String?
)
