/*
 * The legacy web app's requests, as BackendClient builds them. The web app answers at one exec
 * address and tells the requests apart by their action: the JSON requests carry it in their model,
 * and the form requests (config status, home) in a field whose default is the first parameter.
 * The key travels as secret.
 */
package com.velsania.smltrack.network

import com.velsania.smltrack.model.BackendHeartbeatRequest
import com.velsania.smltrack.model.BackendResponse
import com.velsania.smltrack.model.BackendTraceBatchRequest
import com.velsania.smltrack.model.ClientLoginRequest
import com.velsania.smltrack.model.ConfigStatusResponse
import com.velsania.smltrack.model.DailyRecapUploadRequest
import com.velsania.smltrack.model.HomeResponse
import com.velsania.smltrack.model.LocationProposalRequest
import com.velsania.smltrack.model.LocationProposalResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface BackendApiService {
    @POST("exec")
    suspend fun login(@Body request: ClientLoginRequest): Response<BackendResponse>

    /**
     * Geofences and proposal statuses changed since configVersion; a null version asks for all.
     * Status "ok" also tells that the company licence is active.
     */
    @FormUrlEncoded
    @POST("exec")
    suspend fun getConfigStatus(
        @Field("action") action: String = "config_status",
        @Field("secret") apiKey: String,
        @Field("username") username: String,
        @Field("configVersion") configVersion: String? = null
    ): Response<ConfigStatusResponse>

    @FormUrlEncoded
    @POST("exec")
    suspend fun getHome(
        @Field("action") action: String = "home",
        @Field("secret") apiKey: String,
        @Field("appId") appId: String
    ): Response<HomeResponse>

    @POST("exec")
    suspend fun createLocationProposal(@Body request: LocationProposalRequest): Response<LocationProposalResponse>

    @POST("exec")
    suspend fun sendHeartbeat(@Body request: BackendHeartbeatRequest): Response<BackendResponse>

    @POST("exec")
    suspend fun uploadDailyRecap(@Body request: DailyRecapUploadRequest): Response<BackendResponse>

    @POST("exec")
    suspend fun sendTraceBatch(@Body request: BackendTraceBatchRequest): Response<BackendResponse>
}
