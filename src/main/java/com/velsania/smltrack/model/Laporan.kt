/*
 * Holds one report of the legacy report list (its text only in the detail answer); any field may be
 * null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class Laporan(
    @SerializedName("id") val id: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("text") val text: String? = null
)
