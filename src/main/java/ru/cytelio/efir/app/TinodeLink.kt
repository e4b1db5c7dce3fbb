package ru.cytelio.efir.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's connection to Tinode for one space (`origin`): a WebSocket, or long poll when the
 * WebSocket fails before it opens. Every attempt gets a new generation (`gen`); answers made for
 * an older one are dropped. `token` is the space's auth token, used for login and for the TURN
 * list, which is cached in `prefs` under keys ending with `turnSuffix`.
 *
 * Everything but [forSpace] runs on the main thread. For calls, PTT and the like: [forSpace]
 * gives the space's link (connecting it), [subscribe]/[leave] a topic with a listener that gets ("data"|"pres"|"info", frame), ("sub", ctrl params + code) after each (re)attach and
 * ("down", {}) when the link is lost; [publish] sends a message once logged in (the reply goes to
 * `cb`, e.g. [PublishCall]); [ready], [setBusy], [turnServers], [close].
 */
class TinodeLink(
    val origin: String,
    var token: String,
    val apiBases: List<String>,
    val prefs: SharedPreferences,
    val turnSuffix: String
) {
    /** WAITING: lost, a reconnect is scheduled; CLOSED: given up (closed, or the login refused). */
    enum class State { CONNECTING, READY, WAITING, CLOSED }

    val main = Handler(Looper.getMainLooper())
    var gen = 0
    var state = State.CONNECTING
    var lpUrl = ""
    var connectStarted = 0L
    /** Our own user id, from the login reply; null until logged in. */
    var uid: String? = null
    private var lastId = 0
    private var ws: WebSocket? = null
    private var wsOpen = false
    private var lpCall: Call? = null
    private var tries = 0
    /** Reply callbacks by request id. */
    private val replies = HashMap<String, (Int, JSONObject) -> Unit>()
    private val topics = LinkedHashMap<String, (String, JSONObject) -> Unit>()
    private val waiters = ArrayList<(Boolean) -> Unit>()

    /** A new request id; ids only grow. */
    fun id(): String = (++lastId).toString()

    /** Sends one frame; `cb` gets the code and params of the ctrl reply with the frame's id
     *  (503 when the link is down or goes down first). */
    fun send(msg: JSONObject, cb: (Int, JSONObject) -> Unit) {
        val id = msg.keys().asSequence().firstOrNull()?.let { msg.optJSONObject(it)?.optString("id") }.orEmpty()
        if (id.isNotEmpty()) replies[id] = cb
        val text = msg.toString()
        val sock = ws
        when {
            sock != null && wsOpen -> if (!sock.send(text)) reply(id, 503)
            lpUrl.isNotEmpty() -> short.newCall(Request.Builder().url(lpUrl)
                .post(text.toRequestBody(JSON)).build()).enqueue(TinodeSendCallback(this, gen))
            else -> reply(id, 503)
        }
    }

    private fun reply(id: String, code: Int) { replies.remove(id)?.invoke(code, JSONObject()) }

    /** Takes one incoming frame (ctrl, data, pres, info). */
    fun handle(text: String) {
        val m = try { JSONObject(text) } catch (e: Exception) { NatLog.log("nat_link_bad", text.take(80)); return }
        m.optJSONObject("ctrl")?.let { c ->
            replies.remove(c.optString("id"))?.invoke(c.optInt("code"), c.optJSONObject("params") ?: JSONObject())
            return
        }
        for (what in arrayOf("data", "pres", "info")) {
            val f = m.optJSONObject(what) ?: continue
            topics[f.optString("topic")]?.invoke(what, f)
        }
    }

    /** Sends hi and login for generation `g`. */
    fun handshake(g: Int) {
        send(JSONObject().put("hi", JSONObject().put("id", id()).put("ver", "0.22").put("ua", AppUa.value))) { code, _ ->
            if (gen == g && code >= 300) fail("hi code=$code")
        }
        send(JSONObject().put("login", JSONObject().put("id", id()).put("scheme", "token").put("secret", token))) { code, p ->
            if (gen == g) { if (code in 200..299) uid = p.optString("user").ifEmpty { null }; loggedIn(code) }
        }
    }

    private fun loggedIn(code: Int) {
        if (code !in 200..299) {
            NatLog.log("nat_link_login", "code=$code")
            if (code == 401 || code == 403) close() else fail("login code=$code")
            return
        }
        state = State.READY
        tries = 0
        NatLog.log("nat_link_ready", (System.currentTimeMillis() - connectStarted).toString() + "ms " + (if (lpUrl.isEmpty()) "ws" else "lp"))
        topics.keys.toList().forEach { sub(it) }
        val w = waiters.toList(); waiters.clear()
        w.forEach { it(true) }
        turnServers(PrefetchTurnLogger)
    }

    /** Starts the next long poll of generation `g` on `lpUrl`. */
    fun poll(g: Int) {
        if (gen != g) return
        lpCall = lp.newCall(Request.Builder().url(lpUrl).build())
            .also { it.enqueue(PollCallback(this, g)) }
    }

    private fun openLP() {
        val base = "$origin/v0/channels/lp?apikey=$API_KEY"
        lpCall = lp.newCall(Request.Builder().url(base).build())
            .also { it.enqueue(OpenLpCallback(this, gen, base)) }
    }

    /** Drops the current connection and reconnects: at once over long poll when the WebSocket
     *  never opened, else after a pause that grows with each failed try. */
    fun fail(why: String) {
        if (state == State.CLOSED || state == State.WAITING) return
        NatLog.log("nat_link_fail", why)
        val wsRefused = ws != null && !wsOpen
        drop()
        if (wsRefused) { openLP(); return }
        state = State.WAITING
        main.postDelayed(TinodeLinkTask(this, 0), minOf(30_000L, 1000L shl minOf(tries++, 5)))
    }

    /** Ends the current generation: its transport, its pending replies (503), its listeners told. */
    private fun drop() {
        val wasReady = state == State.READY
        gen++
        ws?.cancel(); ws = null; wsOpen = false
        lpCall?.cancel(); lpCall = null; lpUrl = ""
        val rs = replies.values.toList(); replies.clear()
        rs.forEach { it(503, JSONObject()) }
        if (wasReady) topics.values.toList().forEach { it("down", JSONObject()) }
    }

    /** Closes the link for good; waiting [ready] callers get false. */
    fun close() {
        if (state == State.CLOSED) return
        drop()
        state = State.CLOSED
        val w = waiters.toList(); waiters.clear()
        w.forEach { it(false) }
        synchronized(links) { if (links[origin] === this) links.remove(origin) }
    }

    /** `cb(true)` once logged in (now, if it is), `cb(false)` if the link closes first. */
    fun ready(cb: (Boolean) -> Unit) {
        when (state) {
            State.READY -> cb(true)
            State.CLOSED -> cb(false)
            else -> waiters.add(cb)
        }
    }

    /** Attaches `topic` now or once logged in, and again after each reconnect. */
    fun subscribe(topic: String, listener: (String, JSONObject) -> Unit) {
        topics[topic] = listener
        if (state == State.READY) sub(topic)
    }

    private fun sub(topic: String) {
        send(JSONObject().put("sub", JSONObject().put("id", id()).put("topic", topic))) { code, params ->
            topics[topic]?.invoke("sub", params.put("code", code))
        }
    }

    fun leave(topic: String) {
        if (topics.remove(topic) != null && state == State.READY)
            send(JSONObject().put("leave", JSONObject().put("id", id()).put("topic", topic))) { _, _ -> }
    }

    /** Publishes `content` (with `head`, if any) to `topic` once logged in; `cb` gets the ctrl reply
     *  (202 and params.seq), or 503 when it could not go. */
    fun publish(topic: String, content: Any, head: JSONObject?, cb: (Int, JSONObject) -> Unit) {
        ready { ok ->
            if (!ok) cb(503, JSONObject())
            else send(JSONObject().put("pub", JSONObject().put("id", id()).put("topic", topic)
                .putOpt("head", head).put("content", content)), cb)
        }
    }

    /** Publishes busy-until (0 = free) in `me` once logged in. */
    fun setBusy(untilMs: Long) = ready(BusySetCallback(BusyDoSet(untilMs, this)))

    /** The TURN list: from the cache while it holds, else fetched (with a fresh token after a 401). */
    fun turnServers(done: (JSONArray) -> Unit) {
        if (prefs.getLong("turnExpiry$turnSuffix", 0L) > System.currentTimeMillis()) {
            val cached = try { JSONArray(prefs.getString("turnServers$turnSuffix", null) ?: "") } catch (e: Exception) { null }
            if (cached != null) { done(cached); return }
        }
        fetchTurnNow(apiBases, token, prefs, done, turnSuffix, this)
    }

    /** The WebSocket's events, posted to the main thread; those of an older generation are dropped. */
    private inner class Listener(private val g: Int) : WebSocketListener() {
        private fun at(action: () -> Unit) { main.post { if (gen == g) action() } }
        override fun onOpen(webSocket: WebSocket, response: Response) = at {
            wsOpen = true
            OnOpenAction(this@TinodeLink)()
            handshake(g)
        }
        override fun onMessage(webSocket: WebSocket, text: String) = at(OnMessageAction(this@TinodeLink, text))
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = at(OnClosingAction(this@TinodeLink, code))
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = at(OnClosedAction(this@TinodeLink, code))
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = at(OnFailureAction(this@TinodeLink, t, response))
    }

    private class TurnWait(val done: (JSONArray) -> Unit, val link: TinodeLink?)

    companion object {
        val base: OkHttpClient by lazy(TinodeLinkBaseClient)
        private val lp by lazy(LpClient)
        private val short by lazy(ShortClient)
        private val wsClient by lazy(WsClient)
        private val JSON = "application/json".toMediaType()
        /** The key the server knows the app by. */
        private const val API_KEY = "efir-android"
        /** One link per space origin. */
        private val links = HashMap<String, TinodeLink>()
        /** A running TURN fetch's callback, by its `finished` flag. */
        private val turnWaits = HashMap<Ref.BooleanRef, TurnWait>()

        /** Exception class and message, for logs. */
        fun errDesc(e: Throwable): String = e.javaClass.simpleName + ": " + (e.message ?: "")

        /** The link of space `e`, made and connected on first use (and after it closed). */
        @JvmStatic
        fun forSpace(ctx: Context, e: Spaces.Entry): TinodeLink = synchronized(links) {
            links[e.origin]?.let { if (e.authToken.isNotEmpty()) it.token = e.authToken; return it }
            val link = TinodeLink(e.origin, e.authToken, listOf(e.api("")),
                ctx.getSharedPreferences("efir", Context.MODE_PRIVATE), "_" + e.space)
            links[e.origin] = link
            link.main.post(TinodeLinkTask(link, 1))
            link
        }

        /** The scheduled retry of a lost link (skipped if it closed meanwhile). */
        @JvmStatic
        fun reconnect(link: TinodeLink) {
            if (link.state == State.WAITING) connect(link)
        }

        /** Starts a new generation over WebSocket. */
        fun connect(link: TinodeLink) {
            if (link.state == State.CLOSED) return
            link.drop()
            link.state = State.CONNECTING
            link.connectStarted = System.currentTimeMillis()
            val url = link.origin.replaceFirst("https://", "wss://") + "/v0/channels?apikey=$API_KEY"
            link.ws = wsClient.newWebSocket(Request.Builder().url(url).build(), link.Listener(link.gen))
        }

        /** Asks every base in `apiBases` for the TURN list; `done` gets the first one with a turn URL.
         *  With `link`, a fetch that only saw 401s asks for a fresh token and tries once more. */
        fun fetchTurnNow(
            apiBases: List<String>,
            token: String,
            prefs: SharedPreferences,
            done: (JSONArray) -> Unit,
            sfx: String,
            link: TinodeLink? = null
        ) {
            if (apiBases.isEmpty()) { done(JSONArray()); return }
            val finished = Ref.BooleanRef()
            val saw401 = Ref.BooleanRef()
            val pending = Ref.IntRef().apply { element = apiBases.size }
            val t0 = System.currentTimeMillis()
            synchronized(turnWaits) { turnWaits[finished] = TurnWait(done, link) }
            val main = link?.main ?: Handler(Looper.getMainLooper())
            for (api in apiBases)
                short.newCall(Request.Builder().url("$api/turn").header("X-Tinode-Auth", "Token $token").build())
                    .enqueue(FetchTurnNowCallback(main, pending, saw401, prefs, sfx, api, finished, t0))
        }

        fun fetchTurnNowFinish(
            finished: Ref.BooleanRef,
            saw401: Ref.BooleanRef,
            t0: Long,
            list: JSONArray,
            host: String
        ) {
            if (finished.element) return
            finished.element = true
            val w = synchronized(turnWaits) { turnWaits.remove(finished) } ?: return
            NatLog.log("nat_turn", host + " " + (System.currentTimeMillis() - t0) + "ms n=" + list.length())
            val link = w.link
            if (host == "none" && saw401.element && link != null)
                AuthAsk.fresh(link.origin, link.token, "turn", TurnServersCallback(w.done, list, link))
            else w.done(list)
        }
    }
}
