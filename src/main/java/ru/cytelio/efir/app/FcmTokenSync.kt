/*
 * Registers and unregisters this device's push token with messenger servers, and reports declined
 * calls, over HTTP POST. Each public method checks its input on the caller's thread and builds its
 * URLs and JSON bodies there. It then posts through postSync on a new background thread, so
 * callers never block and never see the result. Spaces keeps registration marks, which let syncAll
 * and syncCurrentAndAll skip an origin already registered under the same key unless force is set.
 */
package ru.cytelio.efir.app

import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

object FcmTokenSync {

    fun declineCall(topic: String, callId: String, space: String? = null) {
        if (topic.isEmpty()) return
        val ctx = Space.appContext() ?: return
        // The URL is resolved before the token lookup, from the given space or, when space is
        // null, from the one CallController.spaceOf returns for the topic.
        val url = Spaces.forPush(space ?: CallController.spaceOf(topic)).api("/call/decline")
        PushToken.get(ctx) { token ->
            if (token.isNullOrEmpty()) return@get
            val body = JSONObject().put("token", token).put("topic", topic).put("callId", callId).toString()
            thread { postSync(url, body) }
        }
    }

    private fun urlRegister(origin: String = Space.origin()): String = origin + "/messenger-api/push/fcm-register"

    private fun urlUnregister(origin: String = Space.origin()): String = origin + "/messenger-api/push/fcm-unregister"

    /**
     * Returns null when token or login is empty, and callers treat that as "skip this target".
     * authToken is added only when non-empty, and caps is always a one-element array.
     */
    private fun registerBody(token: String, login: String, authToken: String): String? {
        if (token.isEmpty() || login.isEmpty()) return null
        return JSONObject().put("token", token).put("login", login)
            .apply { if (authToken.isNotEmpty()) put("authToken", authToken) }
            .put("caps", JSONArray().put("urg"))
            .toString()
    }

    /**
     * Blocking call, with each of the connect and read timeouts at 8000 ms. It returns true only
     * for a 2xx status, and any exception gives false.
     */
    private fun postSync(url: String, body: String): Boolean {
        var c: HttpURLConnection? = null
        return try {
            c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.connectTimeout = 8000
            c.readTimeout = 8000
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode completes the request and waits for the status line.
            val code = c.responseCode
            c.disconnect()
            code in 200..299
        } catch (e: Exception) {
            c?.disconnect()
            false
        }
    }

    fun send(token: String, login: String, authToken: String = "") {
        val body = registerBody(token, login, authToken) ?: return
        // The origin is fixed now, so a space switch before the thread runs does not redirect this
        // post.
        val url = urlRegister()
        thread { postSync(url, body) }
    }

    fun switchSpace(token: String, oldOrigin: String, login: String, authToken: String) {
        if (token.isEmpty()) return
        val oldUrl = urlUnregister(oldOrigin)
        val newUrl = urlRegister()
        val newBody = registerBody(token, login, authToken)
        // The old origin is unregistered before the new one is registered. Registration still runs
        // if the unregister failed, and it is skipped when login is empty.
        thread {
            postSync(oldUrl, JSONObject().put("token", token).toString())
            if (newBody != null) postSync(newUrl, newBody)
        }
    }

    fun syncAll(token: String, force: Boolean = false) {
        if (token.isEmpty()) return
        val targets = Spaces.all()
        if (targets.isEmpty()) return
        thread {
            for (sp in targets) {
                val body = registerBody(token, sp.login, sp.authToken) ?: continue
                val key = Spaces.regKey(token, sp)
                if (!force && Spaces.isRegistered(sp.origin, key)) continue
                // The mark is set only after a 2xx response, so a failed origin is retried on the
                // next sync.
                if (postSync(urlRegister(sp.origin), body)) Spaces.markRegistered(sp.origin, key)
            }
        }
    }

    fun syncCurrentAndAll(token: String, login: String, authToken: String, force: Boolean = false) {
        if (token.isEmpty()) return
        val cur = Space.origin()
        val all = Spaces.all()
        thread {
            val done = HashSet<String>()
            // Stored credentials of the current space take precedence over the passed ones
            val sp = all.find { it.origin == cur }
            // Example: stored login "" with passed "bob" gives "bob", while stored "ann" overrides
            // any passed login.
            val l = sp?.login?.takeIf { it.isNotEmpty() } ?: login
            val a = sp?.authToken?.takeIf { it.isNotEmpty() } ?: authToken
            val body = registerBody(token, l, a)
            if (body != null) {
                val key = Spaces.regKey(token, l, a.isNotEmpty())
                if (force || !Spaces.isRegistered(cur, key))
                    if (postSync(urlRegister(cur), body)) Spaces.markRegistered(cur, key)
                // The current origin is marked as done even when the post failed or was skipped,
                // so the loop below never posts to it twice.
                done.add(cur)
            }
            for (s in all) {
                if (done.contains(s.origin)) continue
                val b = registerBody(token, s.login, s.authToken) ?: continue
                val k = Spaces.regKey(token, s)
                if (force || !Spaces.isRegistered(s.origin, k))
                    if (postSync(urlRegister(s.origin), b)) Spaces.markRegistered(s.origin, k)
            }
        }
    }

    /**
     * Targets only the current origin and leaves its registration mark in place.
     */
    fun unregister(token: String) {
        if (token.isEmpty()) return
        val url = urlUnregister()
        thread { postSync(url, JSONObject().put("token", token).toString()) }
    }

    fun unregisterFrom(token: String, origins: List<String>) {
        if (token.isEmpty() || origins.isEmpty()) return
        // Their marks go now, so a later sync registers these origins afresh, even the same day.
        origins.forEach { Spaces.forgetReg(it) }
        thread {
            // distinct ensures an origin listed twice gets only one unregister post.
            for (o in origins.distinct())
                postSync(urlUnregister(o), JSONObject().put("token", token).toString())
        }
    }

}
