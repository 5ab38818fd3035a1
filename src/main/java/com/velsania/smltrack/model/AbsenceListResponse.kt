/*
 * Holds the absence records found under the data key, and the list itself may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class AbsenceListResponse(
    @c_2("data") val data: List<AbsenceRecord>?
)
