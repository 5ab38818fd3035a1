/*
 * Holds the absence records found under the data key, and the list itself may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class AbsenceListResponse(
    @SerializedName("data") val data: List<AbsenceRecord>?
)
