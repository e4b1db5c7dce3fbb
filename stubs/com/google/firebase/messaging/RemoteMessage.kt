// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): one push message
// with its data payload.
package com.google.firebase.messaging

class RemoteMessage(
    /** The message's data payload. */
    val data: Map<String, String>,
)
