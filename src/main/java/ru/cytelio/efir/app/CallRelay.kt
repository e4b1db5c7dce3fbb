package ru.cytelio.efir.app

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Relays call control events through the server over HTTP: events are sent
 * with POST to /call/relay and received by polling /call/relay/poll. Each
 * received event is handed to [onMsg].
 */
class CallRelay(
    /** Base URLs in order; a failed request moves on to the next one. */
    private val apiBases: List<String>,
    private val token: () -> String?,
    /** Topic both peers exchange events in. */
    private val topic: String,
    /** Incoming event: (ev, data). */
    private val onMsg: (String, JSONObject) -> Unit,
) {
    /**
     * All relay state is read and written on the main thread; network callbacks are posted back
     * here, so the fields need no locking.
     */
    private val main = Handler(Looper.getMainLooper())
    private var apiIdx: Int = 0

    /** Set on 404/405 from the server: the relay is unavailable and stays off
     *  for the rest of the call. */
    var dead = false
        private set
    /** Highest message id received so far. */
    private var after = 0
    private var pollMs = 0L // 0 = not launched
    private var inFlight = false
    private var stopped = false
    /** Seq of this peer in the topic; null until assigned. */
    var seq: Int? = null

    fun pollEvery(ms: Long) {
        // An unchanged interval returns early so a running schedule is not reset. An ms of 0 or
        // less stops polling without setting stopped.
        if (stopped || dead || ms == pollMs) return
        // Poll at once when idle or when the interval gets shorter.
        val immediate = pollMs == 0L || (ms >= 1 && ms < pollMs)
        pollMs = ms
        main.removeCallbacks(tick)
        // Example: changing 3000 to 1000 polls at once, while changing 1000 to 3000 waits 3000 ms
        // before the first poll.
        if (ms > 0) main.postDelayed(tick, if (immediate) 0 else ms)
    }

    fun stop() {
        // stopped is never cleared, so pollEvery cannot restart a stopped relay.
        stopped = true
        pollMs = 0
        main.removeCallbacks(tick)
    }

    /** Keys of received messages, used to drop duplicates; capped at 400. */
    private val seen = LinkedHashSet<String>()

    /**
     * Returns true only for a key already seen; null or empty keys never count as duplicates. The
     * 401st key evicts the oldest, so at most 400 are kept.
     */
    fun seenKey(k: String?): Boolean {
        if (k.isNullOrEmpty()) return false
        if (!seen.add(k)) return true
        if (seen.size > 400) seen.remove(seen.first())
        return false
    }

    /** Sends one event to the relay; [k] is the message key the receiving
     *  side uses to drop duplicates. */
    fun send(ev: String, data: JSONObject, k: String) {
        // Events sent before seq is assigned are dropped, not queued.
        val s = seq ?: return
        if (dead || stopped) return
        val payload = org.json.JSONObject()
            .put("topic", topic)
            .put("seq", s)
            .put("ev", ev)
            .put("data", data)
            .put("k", k)
        post("/call/relay", payload) { code, _ ->
            if (code == 404 || code == 405) {
                dead = true
                NatLog.log("nat_relay_absent", "put $code")
            } else if (code !in 200..299) {
                NatLog.log("nat_relay_put_fail", "$ev code=$code")
            }
        }
    }

    private fun pollNow() {
        if (stopped || dead || pollMs == 0L) return
        val s = seq
        // With no seq yet, or with a poll still outstanding, this waits one interval instead of
        // sending a second poll.
        if (s == null || inFlight) {
            main.postDelayed(tick, pollMs); return
        }
        inFlight = true
        val payload = org.json.JSONObject()
            .put("topic", topic)
            .put("seq", s)
            .put("after", after)
        post("/call/relay/poll", payload) { code, json ->
            inFlight = false
            // After 404/405 no tick is reposted, which ends polling for good.
            if (code == 404 || code == 405) {
                dead = true
                NatLog.log("nat_relay_absent", "poll $code")
                return@post
            }
            if (code in 200..299 && json != null) {
                val msgs = json.optJSONArray("msgs")
                if (msgs != null) {
                    for (i in 0 until msgs.length()) {
                        val m = msgs.optJSONObject(i) ?: continue
                        // after advances before the duplicate check and the handler, so a skipped
                        // or failing message is not fetched again. maxOf keeps out-of-order ids
                        // from moving it back.
                        after = maxOf(after, m.optInt("i", 0))
                        if (seenKey(m.optString("k"))) continue
                        NatLog.log("nat_relay_rx", m.optString("ev"))
                        // A throwing handler is logged, and the rest of the batch still runs.
                        try {
                            val ev = m.optString("ev")
                            val data = m.optJSONObject("data") ?: org.json.JSONObject()
                            onMsg(ev, data)
                        } catch (e: Exception) { NatLog.log("nat_relay_rx_fail", TinodeLink.errDesc(e)) }
                    }
                }
            }
            // Also reposts after code 0 or non-2xx, so polling keeps retrying.
            if (!stopped && pollMs > 0) main.postDelayed(tick, pollMs)
        }
    }

    private val tick = Runnable { pollNow() }

    /** POST JSON → (code, body as JSONObject or null) on the main thread;
     *  code 0 when there is no base URL or the request failed. */
    private fun post(path: String, payload: JSONObject, cb: (Int, JSONObject?) -> Unit) {
        if (apiBases.isEmpty()) { cb(0, null); return }
        // apiIdx only advances on transport failure, not on HTTP error codes; the modulo wraps it
        // through the list.
        val base = apiBases[apiIdx % apiBases.size]
        val tok = token()
        // The token goes in both the body and the header. This mutates payload, which both callers
        // build fresh.
        payload.put("token", tok)
        val req = Request.Builder().url(base + path)
            .addHeader("X-Tinode-Auth", "Token $tok")
            .post(payload.toString().toRequestBody(JSON)).build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { apiIdx++; cb(0, null) }
            }
            override fun onResponse(call: Call, resp: Response) {
                // The body is read off the main thread, and the response is always closed. An
                // unparsable body gives null json but keeps the status code.
                val txt = try { resp.body?.string() } catch (_: Exception) { null } finally { resp.close() }
                val json = try { if (txt != null) org.json.JSONObject(txt) else null } catch (_: Exception) { null }
                main.post { cb(resp.code, json) }
            }
        })
    }

    companion object {
        private val JSON = "application/json".toMediaType()
        private var keyCounter = 0
        /**
         * One lazily built client is shared by every CallRelay.
         */
        private val client by lazy { OkHttpClient.Builder()
            // Bounded timeouts so a dead server fails fast; the next poll tick retries.
            .callTimeout(5, TimeUnit.SECONDS)
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build() }

        /** hold/resume control message: [callId] identifies the call, [ts] is
         *  the sender's wall-clock time in ms. */
        fun holdMsg(on: Boolean, callId: Int?, ts: Long = System.currentTimeMillis()): String =
            "{\"t\":\"${if (on) "hold" else "resume"}\",\"cid\":${callId ?: "null"},\"ts\":$ts}"
        /** Matches the t field of a hold/resume message. */
        private val RX_HOLD = Regex("\"t\"\\s*:\\s*\"(hold|resume)\"")
        /** Matches the ts field of a hold/resume message. */
        private val RX_TS = Regex("\"ts\"\\s*:\\s*(\\d+)")
        /** Sender timestamp of a hold/resume message, or null. */
        fun tsOf(text: String?): Long? =
            text?.let { RX_TS.find(it) }?.groupValues?.get(1)?.toLongOrNull()

        /**
         * True for hold, false for resume, null when text has no t field.
         */
        fun holdOf(text: String?): Boolean? =
            text?.let { RX_HOLD.find(it) }?.groupValues?.get(1)?.let { it == "hold" }

        /**
         * After "a" come the time, the counter and a random 0..9999, each in base 36 and joined
         * with no separator.
         */
        fun newKey(): String {
            keyCounter++
            return "a" + System.currentTimeMillis().toString(36) +
                    keyCounter.toString(36) + (0..9999).random().toString(36)
        }
    }
}
