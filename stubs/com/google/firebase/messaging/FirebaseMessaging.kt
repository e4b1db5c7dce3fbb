// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the entry point
// the app asks for its push token. The token is made once per install and kept on the device; the
// first time, the app's messaging service hears of it (onNewToken). From then on the device takes
// its pushes from the push service of the server stand-in and hands them to the app's service, as
// Google Play services does.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

class FirebaseMessaging private constructor() {

    /** The device's push token, as a finished Task. */
    val token: Task<String>
        get() {
            val src = TaskCompletionSource<String>()
            src.setResult(makeToken())
            return src.task
        }

    /** The stored token, or a new one (told to the app's service); starts taking pushes for it. */
    @Synchronized
    private fun makeToken(): String {
        val app: Context = ActivityThread.currentApplication()
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("token", it).commit()
            startService(app) { s -> s.onNewToken(it) }
        }
        if (receiving !== app) {
            receiving = app
            thread(isDaemon = true, name = "fcm-receive") { receive(app, token) }
        }
        return token
    }

    companion object {
        private const val PREFS = "com.google.firebase.messaging"
        /** The push service of the server stand-in. */
        private const val FETCH = "https://site.example/stand/push/fetch"
        private const val EVENT = "com.google.firebase.MESSAGING_EVENT"
        private val instance = FirebaseMessaging()
        /** The app whose pushes the receiving thread takes. */
        @Volatile private var receiving: Context? = null

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance

        /** Long-polls the push service for [token] while [app] is the running app. */
        private fun receive(app: Context, token: String) {
            val url = "$FETCH?token=${URLEncoder.encode(token, "UTF-8")}&wait=2000"
            while (receiving === app && ActivityThread.currentApplication() === app) {
                val msgs = try {
                    val c = URL(url).openConnection() as HttpURLConnection
                    c.connectTimeout = 5000; c.readTimeout = 10_000
                    c.setRequestProperty("Connection", "close")
                    JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }).getJSONArray("msgs")
                } catch (_: Exception) {
                    Thread.sleep(1000); continue
                }
                for (i in 0 until msgs.length()) {
                    val o = msgs.getJSONObject(i)
                    val data = o.keys().asSequence().associateWith { o.get(it).toString() }
                    startService(app) { s -> s.onMessageReceived(RemoteMessage(data)) }
                }
            }
        }

        /**
         * Starts the app's service for [EVENT] on the main thread, as the system starts a service,
         * and hands it [work].
         */
        private fun startService(app: Context, work: (FirebaseMessagingService) -> Unit) {
            val info = app.packageManager.queryIntentServices(Intent(EVENT).setPackage(app.packageName), 0)
                .firstOrNull()?.serviceInfo ?: return
            Handler(Looper.getMainLooper()).post {
                // An app that is no longer running gets nothing.
                if (ActivityThread.currentApplication() !== app) return@post
                val s = Class.forName(info.name).getDeclaredConstructor().newInstance() as FirebaseMessagingService
                s.attach(app)
                s.onCreate()
                try { work(s) } finally { s.onDestroy() }
            }
        }
    }
}
