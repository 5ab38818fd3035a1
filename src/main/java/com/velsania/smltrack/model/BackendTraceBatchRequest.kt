/*
 * Request body for one batch of stored GPS points with the device's tracking diagnostics; action
 * defaults to trace_batch, and the key travels as verification_key. The diagnostic fields may be
 * null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName

/**
 * client_batch_id names the whole batch, while each point's idempotency_key names one point. The
 * counts and the device fields are required. Each nullable last_ value has its own _at time
 * string, and either can be null on its own. Times such as sent_at are plain strings, so their
 * format is whatever the caller writes.
 */
data class BackendTraceBatchRequest(
    @SerializedName("action") val action: String = "trace_batch",
    @SerializedName("verification_key") val verification_key: String,
    @SerializedName("owner") val owner: String,
    @SerializedName("device_id") val device_id: String,
    @SerializedName("client_batch_id") val client_batch_id: String,
    @SerializedName("points") val points: List<BackendTracePoint>,
    @SerializedName("sent_at") val sent_at: String,
    @SerializedName("throttle_emitted") val throttle_emitted: Int,
    @SerializedName("pending_unsynced") val pending_unsynced: Int,
    @SerializedName("app_version") val app_version: String,
    @SerializedName("device_manufacturer") val device_manufacturer: String,
    @SerializedName("device_model") val device_model: String,
    @SerializedName("sdk_int") val sdk_int: Int,
    @SerializedName("diagnostics") val diagnostics: String?,
    @SerializedName("last_gps_fix_at") val last_gps_fix_at: String?,
    @SerializedName("last_trace_acknowledged_at") val last_trace_acknowledged_at: String?,
    @SerializedName("last_trace_error") val last_trace_error: String?,
    @SerializedName("last_trace_error_at") val last_trace_error_at: String?,
    @SerializedName("last_tracking_event") val last_tracking_event: String?,
    @SerializedName("last_tracking_event_at") val last_tracking_event_at: String?
)
