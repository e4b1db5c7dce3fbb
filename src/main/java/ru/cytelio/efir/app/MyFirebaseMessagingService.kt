package ru.cytelio.efir.app

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM pushes and token changes. */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        PushDispatcher.handle(this, message.data, "fcm")
    }

    /** A new token goes to the server for the current space and every space in the book. */
    override fun onNewToken(token: String) {
        val prefs = getSharedPreferences("efir", Context.MODE_PRIVATE)
        FcmTokenSync.syncCurrentAndAll(token, prefs.getString("login", "") ?: "", prefs.getString("authToken", "") ?: "")
    }

    companion object {
        /** Clears the notifications of [topic] in every space. */
        fun clearForTopic(ctx: Context, topic: String) {
            PushDispatcher.clearForTopic(ctx, topic)
        }
    }
}
