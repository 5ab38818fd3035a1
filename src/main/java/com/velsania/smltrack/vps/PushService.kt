/*
 * Hands refreshed Firebase tokens to PushTokenRegistrar and turns each received message into a
 * notification through PesanActivity.
 */
package com.velsania.smltrack.vps

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.velsania.smltrack.ui.PesanActivity

class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushTokenRegistrar.registerToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Falls back from the notification body to the data "body" field, then to a fixed default
        // text.
        val body = message.notification?.body ?: message.data["body"] ?: "Ada pesan baru."
        PesanActivity.notifyNewMessage(this, body)
    }
}
