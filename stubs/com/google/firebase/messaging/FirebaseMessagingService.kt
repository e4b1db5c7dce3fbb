// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the service base
// class the system hands push messages and new tokens to.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /** A push message arrived for this app. */
    open fun onMessageReceived(message: RemoteMessage) {}

    /** The push token was made or changed. */
    open fun onNewToken(token: String) {}

    /** The system's part in starting the service: its context. */
    internal fun attach(app: Context) = attachBaseContext(app)
}
