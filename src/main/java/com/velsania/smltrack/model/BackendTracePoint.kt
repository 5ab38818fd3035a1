/*
 * One stored GPS point as sent in a trace batch; idempotency_key is the row's pointId, so a point
 * sent twice is recognised, and only the project fields may be null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

data class BackendTracePoint(
    @SerializedName("lat") val lat: Double,
    @SerializedName("lon") val lon: Double,
    @SerializedName("acc_m") val acc_m: Float,
    @SerializedName("speed_mps") val speed_mps: Float,
    @SerializedName("ts") val ts: String,
    @SerializedName("idempotency_key") val idempotency_key: String,
    @SerializedName("project_id") val project_id: String?,
    @SerializedName("project_name") val project_name: String?
)
