/*
 * The legacy server's requests, as RetrofitClient builds them: the report list and the schedules
 * of the signed-in user, whose session token goes in the Authorization header.
 */
package com.velsania.smltrack.network

import com.velsania.smltrack.model.JadwalResponse
import com.velsania.smltrack.model.LaporanListResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header

interface ApiService {
    @GET("laporan")
    suspend fun getLaporanList(@Header("Authorization") token: String): Response<LaporanListResponse>

    @GET("jadwal")
    suspend fun getSchedules(@Header("Authorization") token: String): Response<JadwalResponse>
}
