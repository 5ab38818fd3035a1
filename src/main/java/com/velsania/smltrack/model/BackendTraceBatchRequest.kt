/*
 * Request body for one batch of stored GPS points with the device's tracking diagnostics; action
 * defaults to trace_batch, and the key travels as verification_key. The diagnostic fields may be
 * null.
 */
package com.velsania.smltrack.model

import com.google.gson.annotations.SerializedName as c_2

data class BackendTraceBatchRequest(
    @c_2("action") val action: String = "trace_batch",
    @c_2("verification_key") val verification_key: String,
    @c_2("owner") val owner: String,
    @c_2("device_id") val device_id: String,
    @c_2("client_batch_id") val client_batch_id: String,
    @c_2("points") val points: List<BackendTracePoint>,
    @c_2("sent_at") val sent_at: String,
    @c_2("throttle_emitted") val throttle_emitted: Int,
    @c_2("pending_unsynced") val pending_unsynced: Int,
    @c_2("app_version") val app_version: String,
    @c_2("device_manufacturer") val device_manufacturer: String,
    @c_2("device_model") val device_model: String,
    @c_2("sdk_int") val sdk_int: Int,
    @c_2("diagnostics") val diagnostics: String?,
    @c_2("last_gps_fix_at") val last_gps_fix_at: String?,
    @c_2("last_trace_acknowledged_at") val last_trace_acknowledged_at: String?,
    @c_2("last_trace_error") val last_trace_error: String?,
    @c_2("last_trace_error_at") val last_trace_error_at: String?,
    @c_2("last_tracking_event") val last_tracking_event: String?,
    @c_2("last_tracking_event_at") val last_tracking_event_at: String?
)
