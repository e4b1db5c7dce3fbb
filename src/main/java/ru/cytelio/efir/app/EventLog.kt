package ru.cytelio.efir.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's event log (`native_*`, `att_*`), shipped to the server via `POST /events` like
 * [NatLog]: events are buffered and sent about 5 s after the first one, `logNow` events after
 * ~300 ms. Body is `{events:[...], login, src, sess}`; the stored `authToken`, when present, is
 * sent as `X-Tinode-Auth`. A failed post keeps the events for the next one.
 */
object EventLog {
    private const val MAX_PENDING = 400

    /** Login the page reported; before that, the stored one. */
    @Volatile private var login = ""
    /** Same form as NatLog's: fixed for the process, ties its batches together. */
    private val sess = "and-" + java.lang.Long.toString(System.currentTimeMillis() % 2176782336L, 36)
    private val pending = ArrayList<JSONObject>()
    private val exec = Executors.newSingleThreadScheduledExecutor()
    @Volatile private var scheduled = false

    fun setLogin(login: String) { this.login = login }

    /** One id for all events of a call: topic and call id. */
    fun cid(topic: String, callId: String): String = "$topic:$callId"

    /** Routine event: shipped with the next flush (~5 s). */
    fun log(ev: String, fields: Map<String, Any?> = emptyMap()) {
        add(ev, fields)
        // A flush already queued takes this event along.
        if (scheduled) return
        scheduled = true
        exec.schedule({ flush() }, 5, TimeUnit.SECONDS)
    }

    /** Same as log(), shipped in ~300 ms. */
    fun logNow(ev: String, fields: Map<String, Any?> = emptyMap()) {
        add(ev, fields)
        exec.schedule({ flush() }, 300, TimeUnit.MILLISECONDS)
    }

    /** Null fields are skipped; when full, the oldest events are dropped. */
    private fun add(ev: String, fields: Map<String, Any?>) {
        try {
            val e = JSONObject().put("ev", ev.take(48)).put("t", System.currentTimeMillis())
            for ((k, v) in fields) if (v != null) e.put(k, v)
            synchronized(pending) {
                pending.add(e)
                while (pending.size > MAX_PENDING) pending.removeAt(0)
            }
        } catch (_: Exception) { /* logging never breaks the app */ }
    }

    /** The flag is cleared first, so an event logged during this flush schedules the next one. */
    private fun flush() {
        scheduled = false
        val ctx = Space.appContext() ?: return
        val batch = synchronized(pending) { if (pending.isEmpty()) return; ArrayList(pending) }
        val prefs = ctx.getSharedPreferences("efir", Context.MODE_PRIVATE)
        val body = JSONObject()
            .put("events", JSONArray(batch))
            .put("login", login.ifEmpty { prefs.getString("login", "") ?: "" })
            .put("src", "android")
            .put("sess", sess)
        try {
            val conn = URL(Space.api("/events")).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            prefs.getString("authToken", null)?.takeIf { it.isNotEmpty() }?.let {
                conn.setRequestProperty("X-Tinode-Auth", it)
            }
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode; conn.disconnect()
            if (code !in 200..299) return
        } catch (_: Exception) {
            return
        }
        synchronized(pending) { repeat(minOf(batch.size, pending.size)) { pending.removeAt(0) } }
    }
}
