/*
 * Sends this device's push token to the backend's /v1/push endpoint, and only when VPS mode is on
 * and a session exists. fetchTokenAndRegister gets the current token from Firebase Messaging and
 * hands it to registerToken, which posts it in a background coroutine.
 */
package com.velsania.smltrack.vps

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.velsania.aplikasi.vps.BackendModeStore
import com.velsania.aplikasi.vps.VpsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

object PushTokenRegistrar {

    fun registerToken(context: Context, token: String) {
        if (!BackendModeStore.isVpsEnabled(context) || !VpsSessionHelper.isLoggedIn(context)) {
            return
        }
        // A new, unowned scope is used per call, so the post outlives any screen. Each request
        // gets a fresh random UUID as its third argument.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = VpsApi(context)
                api.post(
                    "/v1/push",
                    JSONObject().put("token", token).put("platform", "android"),
                    UUID.randomUUID().toString(),
                )
            } catch (e: Exception) {
                // Kegagalan pendaftaran token diabaikan.
            }
        }
    }

    fun fetchTokenAndRegister(context: Context) {
        if (!BackendModeStore.isVpsEnabled(context) || !VpsSessionHelper.isLoggedIn(context)) {
            return
        }
        // Only success is handled, so a failed token lookup registers nothing. The application
        // context is passed so the background post holds no Activity.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (!token.isNullOrBlank()) {
                registerToken(context.applicationContext, token)
            }
        }
    }
}
