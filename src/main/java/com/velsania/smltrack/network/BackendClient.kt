/*
 * Builds and caches a Retrofit BackendApiService for the base URL saved by ClientServerUrl, and
 * rebuilds it when that URL changes or reload clears the cache. initialize should run first;
 * without a context the URL is empty and every request is refused. Each request passes a mode
 * gate, then a step that copies part of the response to EmulatorSecurityChecker, then logging.
 */
package com.velsania.smltrack.network

import android.content.Context
import com.velsania.aplikasi.vps.BackendModeStore
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import security.EmulatorSecurityChecker

object BackendClient {
    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var currentApi: BackendApiService? = null

    @Volatile
    private var currentBaseUrl: String? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    val api: BackendApiService
        get() {
            // Empty when there is no context or no saved URL. Retrofit's baseUrl rejects an empty
            // string, so this getter throws until a URL has been saved.
            val baseUrl = appContext?.let(ClientServerUrl::baseUrl).orEmpty()
            // Lock-free fast path. The URL is read before the client and written after it, so a
            // matching URL never comes with a client built before that URL was saved.
            val sameUrl = currentBaseUrl == baseUrl
            val localApi = currentApi
            if (localApi != null && sameUrl) return localApi
            return synchronized(this) {
                // Checked again under the lock so that threads racing past the fast path build
                // only one client per URL.
                if (currentApi != null && currentBaseUrl == baseUrl) return currentApi!!
                val logging = HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.NONE
                }

                val client = OkHttpClient.Builder()
                    .addInterceptor { chain ->
                        val context = appContext
                        // Checked on every call, so turning VPS mode on blocks requests at once,
                        // with an IOException, without rebuilding the client.
                        if (context == null || BackendModeStore.isVpsEnabled(context)) {
                            throw IOException("Layanan lama hanya tersedia di mode server lama.")
                        }
                        chain.proceed(chain.request())
                    }
                    .addInterceptor { chain ->
                        val response = chain.proceed(chain.request())
                        // peekBody copies at most 128 KiB and leaves the original body unread, so
                        // the Gson converter still gets the full response.
                        val peek = response.peekBody(128 * 1024L)
                        val responseText = peek.string()
                        // Only the licence check, the config status form, may lift the lock.
                        val form = chain.request().body as? FormBody
                        val licenceCheck = form != null &&
                            (0 until form.size).any { form.name(it) == "action" && form.value(it) == "config_status" }
                        appContext?.let { context ->
                            EmulatorSecurityChecker.storeResponse(context, responseText, licenceCheck)
                        }
                        response
                    }
                    .addInterceptor(logging)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(40, TimeUnit.SECONDS)
                    .callTimeout(45, TimeUnit.SECONDS)
                    .build()

                val retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                retrofit.create(BackendApiService::class.java).also {
                    currentApi = it
                    currentBaseUrl = baseUrl
                }
            }
        }

    fun reload() {
        synchronized(this) {
            // Clearing both fields forces the next api read to build a new client, even when the
            // URL has not changed.
            currentBaseUrl = null
            currentApi = null
        }
    }
}
