/*
 * The legacy server's requests, as RetrofitClient builds them: the report list, a new report and
 * one report's detail, and the schedules of the signed-in user, whose session token goes in the
 * Authorization header.
 */
package com.velsania.smltrack.network

import com.velsania.smltrack.model.JadwalResponse
import com.velsania.smltrack.model.LaporanListResponse
import com.velsania.smltrack.model.LaporanResponse
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {
    @GET("laporan")
    suspend fun getLaporanList(@Header("Authorization") token: String): Response<LaporanListResponse>

    @FormUrlEncoded
    @POST("laporan")
    suspend fun createLaporan(
        @Header("Authorization") token: String,
        @Field("title") title: String,
        @Field("text") text: String
    ): Response<LaporanResponse>

    @GET("laporan/{id}")
    suspend fun getLaporan(@Header("Authorization") token: String, @Path("id") id: String): Response<LaporanResponse>

    @GET("jadwal")
    suspend fun getSchedules(@Header("Authorization") token: String): Response<JadwalResponse>
}
