/*
 * Lazily builds one Retrofit ApiService for a fixed base URL and keeps it for the life of the
 * process. It is never rebuilt, so the backend mode is checked by an interceptor on every request.
 * initialize should be called before any request; otherwise every call fails with an IOException.
 */
package com.velsania.smltrack.network

import android.content.Context
import com.velsania.aplikasi.vps.BackendModeStore
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    // 🔥 GANTI dengan URL backend Anda
    private const val BASE_URL = "https://alamat-server-legacy-Anda/"

    @Volatile
    private var appContext: Context? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first reads build a single instance.
     */
    val api: ApiService by lazy {

        val logging = HttpLoggingInterceptor().apply {
            // 🔒 Production-safe: token tidak ditampilkan di log
            level = HttpLoggingInterceptor.Level.NONE
        }

        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val context = appContext
                // Read on every call, not at build time, so switching modes takes effect on the
                // next request.
                if (context == null || BackendModeStore.isVpsEnabled(context)) {
                    throw IOException("Layanan lama hanya tersedia di mode server lama.")
                }
                chain.proceed(chain.request())
            }
            .addInterceptor(logging)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        retrofit.create(ApiService::class.java)
    }
}
