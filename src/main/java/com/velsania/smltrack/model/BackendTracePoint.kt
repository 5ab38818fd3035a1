/*
 * One stored GPS point as sent in a trace batch; idempotency_key is the row's pointId, so a point
 * sent twice is recognised, and only the project fields may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class BackendTracePoint(
    @c_2("lat") val lat: Double,
    @c_2("lon") val lon: Double,
    @c_2("acc_m") val acc_m: Float,
    @c_2("speed_mps") val speed_mps: Float,
    @c_2("ts") val ts: String,
    @c_2("idempotency_key") val idempotency_key: String,
    @c_2("project_id") val project_id: String?,
    @c_2("project_name") val project_name: String?
)
