package ru.cytelio.efir.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Event log shipped to the server via `POST /events`. Events are batched in memory,
 * flushed every ~5s and shortly after `now` events. Body is `{events:[...], login, src, sess}`;
 * the stored `authToken`, when present, is sent as `X-Tinode-Auth`.
 */
object NatLog {
    private const val TAG = "EfirBB"   // filter: `adb logcat -s EfirBB`
    private const val MAX_PENDING = 400
    private const val BATCH = 60

    @Volatile private var app: Context? = null
    private val startMs = SystemClock.elapsedRealtime()
    /**
     * 2176782336 is 36^6, so the suffix is at most six base-36 digits. The id stays fixed for the
     * process and ties all its batches together.
     */
    private val sess = "and-" + java.lang.Long.toString(System.currentTimeMillis() % 2176782336L, 36)
    private val pending = ArrayList<JSONObject>()
    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    @Volatile private var flushScheduled = false

    fun init(ctx: Context) {
        app = ctx.applicationContext
        exec.scheduleWithFixedDelay({ flush() }, 5, 5, TimeUnit.SECONDS)
    }

    /**
     * Routine event: goes into the buffer, shipped on the next ~5s flush.
     */
    fun log(ev: String, detail: String = "", extra: Map<String, Any?> = emptyMap()) {
        Log.i(TAG, "$ev $detail")
        try {
            val e = JSONObject()
                .put("ev", ev.take(48))
                .put("t", System.currentTimeMillis())
            if (detail.isNotEmpty()) e.put("detail", detail.take(500))
            e.put("ms", SystemClock.elapsedRealtime() - startMs)
            e.put("net", netDesc())
            e.put("state", if (MainActivity.isForeground()) "fg" else "bg")  // whether the app was in the foreground
            // Null extras are skipped. An extra key equal to ev, t, ms, net or state overwrites
            // that field.
            for ((k, v) in extra) if (v != null) e.put(k, v)
            synchronized(pending) {
                pending.add(e)
                // When full, the oldest events are dropped, so the buffer never holds more than
                // MAX_PENDING.
                while (pending.size > MAX_PENDING) pending.removeAt(0)
            }
        } catch (_: Exception) { /* logging never breaks the app */ }
    }

    /**
     * Same as log(), then schedules a flush in ~300 ms (at most one pending at a time).
     */
    fun now(ev: String, detail: String = "", extra: Map<String, Any?> = emptyMap()) {
        log(ev, detail, extra)
        // A flush may already be queued. Then this event rides along with it instead of scheduling
        // another.
        if (flushScheduled) return
        flushScheduled = true
        exec.schedule({ runScheduledFlush() }, 300, TimeUnit.MILLISECONDS)
    }

    /**
     * The flag is cleared before sending, so an urgent event logged during this flush schedules a
     * new one.
     */
    private fun runScheduledFlush() { flushScheduled = false; flush() }

    private fun flush() {
        // Before init() nothing is sent. Events keep buffering up to the cap.
        val ctx = app ?: return
        // Drains in BATCH-sized posts until the buffer is empty or a post fails. For example, 130
        // events go out as 60, 60 and 10.
        while (true) {
            val batch = synchronized(pending) {
                if (pending.isEmpty()) return
                // The batch is copied under the lock and sent outside it, so log() never waits on
                // the network.
                ArrayList(pending.take(BATCH))
            }
            val prefs = ctx.getSharedPreferences("efir", Context.MODE_PRIVATE)
            val body = JSONObject()
                .put("events", JSONArray(batch))
                .put("login", prefs.getString("login", "") ?: "")
                .put("src", "android-bb")
                .put("sess", sess)
            var conn: HttpURLConnection? = null
            try {
                conn = URL(Space.api("/events")).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"; conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // An empty token is treated as absent, and the header is omitted.
                prefs.getString("authToken", null)?.takeIf { it.isNotEmpty() }?.let {
                    conn.setRequestProperty("X-Tinode-Auth", it)
                }
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode; conn.disconnect()
                // The batch is still at the head of the buffer and is resent on the next flush.
                if (code !in 200..299) return // keep buffer for next flush
            } catch (_: Exception) {
                conn?.disconnect()
                return
            }
            // Only the sent events go: log() may have dropped some of them from the head while the post
            // was in flight.
            synchronized(pending) { pending.removeAll(batch) }
        }
    }

    private fun netDesc(): String {
        // Returns "?" before init or on error, and "none" when there is no active network.
        val cm = app?.getSystemService(ConnectivityManager::class.java) ?: return "?"
        return try {
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
            val base = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                else -> "other"
            }
            // The VPN flag is appended to the base transport, e.g. "wifi+vpn".
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) "$base+vpn" else base
        } catch (_: Exception) { "?" }
    }
}
