/*
 * Holds one report of the legacy report list (its text only in the detail answer); any field may be
 * null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class Laporan(
    @c_2("id") val id: String?,
    @c_2("title") val title: String?,
    @c_2("status") val status: String?,
    @c_2("text") val text: String? = null
)
