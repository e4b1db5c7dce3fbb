// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the entry point
// the app asks for its push token.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseMessaging private constructor() {

    /** The device's push token, as a finished Task. */
    val token: Task<String>
        get() {
            val src = TaskCompletionSource<String>()
            src.setResult(makeToken())
            return src.task
        }

    private fun makeToken(): String = TODO("[push]")

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
