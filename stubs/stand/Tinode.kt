// Stand-in for the Efir server's Tinode side (https://<space host>/v0/channels): sessions over
// WebSocket and long poll (/v0/channels/lp), the frames hi, login (token scheme, the users' auth
// token), sub, leave, pub, set (on `me`), note, and the ctrl/data/pres/info it sends back; messages
// get their topic's seq from [Space.publish]. 1:1 topics are named by the peer ("usrX") as Tinode
// does. Also the TURN list under /messenger-api/turn with time-limited credentials (TURN REST:
// username "expiry:uid", credential HMAC-SHA1 of it with the stand's secret), and test hooks under
// /stand/tinode.
package stand

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Tinode(api: Api) {
    /** One client session, over a WebSocket or (without one) long poll: frames wait in `q`. */
    private class Session(val space: Space, val ws: WebSocket?) {
        val sid = UUID.randomUUID().toString()
        val q = LinkedBlockingQueue<String>()
        var user: User? = null
        /** Topics attached, by their key (see [key]). */
        val topics = HashSet<String>()
        fun send(what: String, body: JSONObject) {
            val text = JSONObject().put(what, body).toString()
            if (ws != null) ws.send(text) else q.put(text)
        }
        /** Cuts the transport; a waiting poll gets "" and answers 404. */
        fun end() { if (ws != null) ws.close(1001, "dropped") else q.put("") }
    }

    /** What the stand keeps per space besides [Space]. */
    private class Side {
        var refuseWs = false
        /** uid → public part of the user's `me` description. */
        val public = HashMap<String, JSONObject>()
        /** login → TURN lists handed out. */
        val turns = HashMap<String, Int>()
    }

    private val sessions = ConcurrentHashMap<String, Session>()

    /** Other parts of the stand-in watching the frames: (space, user, "pub" with the stored message |
     *  "note" with the frame, topic key). They run under the space's lock. */
    val watchers = ArrayList<(Space, User, String, String, JSONObject) -> Unit>()

    /** Stores a message (with [head]) in the topic of [key] from [from] and hands it to the attached
     *  sessions; [first] runs between (the sender's ctrl reply goes before the data). */
    fun post(s: Space, key: String, from: String, content: Any, head: JSONObject?, first: (JSONObject) -> Unit = {}): JSONObject {
        val msg = s.publish(key, from, content)
        head?.let { msg.put("head", it) }
        first(msg)
        fanOut(s, null, key, "data", msg)
        return msg
    }
    private val sides = HashMap<Space, Side>()
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }

    private fun side(s: Space) = synchronized(sides) { sides.getOrPut(s) { Side() } }

    init {
        api.routes["GET /v0/channels"] = { s, _, _ ->
            if (side(s).refuseWs) Api.reply(403, "websocket refused")
            else MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                var session: Session? = null
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                    session = Session(s, webSocket).also { sessions[it.sid] = it }
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    session?.let { synchronized(s) { frame(it, text) } }
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null); gone() }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = gone()
                private fun gone() { session?.let { synchronized(s) { ended(it) } } }
            })
        }
        // Long poll: without sid a GET opens a session (201 and its sid); with sid a GET waits for
        // the next frame and a POST carries one frame from the client.
        api.waiting.add("GET /v0/channels/lp")
        api.routes["GET /v0/channels/lp"] = { s, _, r ->
            val sid = r.requestUrl?.queryParameter("sid")
            if (sid == null) {
                val ses = Session(s, null).also { sessions[it.sid] = it }
                MockResponse().setResponseCode(201).setBody(JSONObject().put("ctrl", JSONObject()
                    .put("code", 201).put("text", "created").put("params", JSONObject().put("sid", ses.sid))).toString())
            } else {
                val q = sessions[sid]?.takeIf { it.ws == null }?.q
                val first = q?.poll(POLL_S, TimeUnit.SECONDS)
                when {
                    q == null || first == "" -> Api.reply(404, "session")
                    first == null -> MockResponse().setBody("")
                    // One frame a response, as Tinode's long poll answers.
                    else -> MockResponse().setBody(first)
                }
            }
        }
        api.routes["POST /v0/channels/lp"] = { _, b, r ->
            val ses = sessions[r.requestUrl?.queryParameter("sid").orEmpty()]
            if (ses == null || ses.ws != null) Api.reply(404, "session") else { frame(ses, b.toString()); MockResponse().setBody("") }
        }
        api.routes["GET /messenger-api/turn"] = { s, _, r ->
            val u = s.byToken(r.getHeader("X-Tinode-Auth")?.removePrefix("Token "))
            if (u == null) Api.reply(401, "auth") else {
                side(s).turns.merge(u.login, 1, Int::plus)
                val name = "${System.currentTimeMillis() / 1000 + TURN_TTL}:${u.uid}"
                val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
                val cred = Base64.getEncoder().encodeToString(mac.doFinal(name.toByteArray()))
                val host = "turn." + s.host
                Api.ok(JSONObject().put("ttl", TURN_TTL).put("iceServers", JSONArray().put(JSONObject()
                    .put("urls", JSONArray().put("turn:$host:3478?transport=udp").put("turn:$host:3478?transport=tcp"))
                    .put("username", name).put("credential", cred))))
            }
        }
        // Tests: refuse WebSocket upgrades in this space ({refuse}), cut a login's sessions
        // ({login}), read the users' `me` public parts and TURN lists handed out.
        api.post("/stand/tinode/ws") { s, b, _ -> side(s).refuseWs = b.optBoolean("refuse"); Api.ok() }
        api.post("/stand/tinode/drop") { s, b, _ ->
            val cut = sessions.values.filter { it.space === s && it.user?.login == b.optString("login") }
            cut.forEach { ended(it); it.end() }
            Api.ok(JSONObject().put("dropped", cut.size))
        }
        api.routes["GET /stand/tinode"] = { s, _, _ ->
            val sd = side(s)
            Api.ok(JSONObject().put("public", JSONObject(sd.public as Map<*, *>)).put("turn", JSONObject(sd.turns as Map<*, *>)))
        }
    }

    /** Topic name as the client gives it → key in [Space.topics]: "usrX" → the 1:1 topic of both. */
    private fun key(s: Space, u: User, topic: String): String? = when {
        topic == "me" -> "me:${u.uid}"
        topic.startsWith("usr") -> s.byUid(topic)?.let { "p2p" + listOf(u.uid, it.uid).sorted().joinToString("-") }
        topic.startsWith("grp") -> topic
        else -> null
    }

    /** Key → topic name as [u] sees it. */
    private fun nameFor(u: User, key: String): String = when {
        key.startsWith("me:") -> "me"
        key.startsWith("p2p") -> key.removePrefix("p2p").split("-").firstOrNull { it != u.uid } ?: u.uid
        else -> key
    }

    /** Sends [body] (its topic named for each) to the sessions of [s] attached to [key], but [except]. */
    private fun fanOut(s: Space, except: Session?, key: String, what: String, body: JSONObject) {
        for (o in sessions.values) if (o !== except && o.space === s && key in o.topics)
            o.send(what, JSONObject(body.toString()).put("topic", nameFor(o.user!!, key)))
    }

    /** Takes one frame from a session; runs under the space's lock. */
    private fun frame(ses: Session, text: String) {
        val m = try { JSONObject(text) } catch (_: Exception) { return ses.send("ctrl", JSONObject().put("code", 400).put("text", "malformed")) }
        val what = m.keys().asSequence().firstOrNull() ?: return
        val b = m.optJSONObject(what) ?: JSONObject()
        val topic = b.optString("topic")
        fun ctrl(code: Int, text: String, params: JSONObject? = null) = ses.send("ctrl", JSONObject().put("id", b.optString("id"))
            .put("topic", topic.ifEmpty { null }).put("code", code).put("text", text).put("params", params))
        if (what == "hi") return ctrl(201, "created", JSONObject().put("ver", "0.22").put("sid", ses.sid))
        if (what == "login") {
            val u = if (b.optString("scheme") == "token") ses.space.byToken(b.optString("secret")) else null
            ses.user = u
            return if (u == null) ctrl(401, "authentication failed") else ctrl(200, "ok", JSONObject().put("user", u.uid).put("authlvl", "auth"))
        }
        val u = ses.user ?: return ctrl(401, "authentication required")
        val k = key(ses.space, u, topic) ?: return ctrl(404, "topic not found")
        when (what) {
            "sub" -> { ses.topics.add(k); ctrl(200, "ok"); fanOut(ses.space, ses, k, "pres", JSONObject().put("src", u.uid).put("what", "on")) }
            "leave" -> { ses.topics.remove(k); ctrl(200, "ok"); fanOut(ses.space, ses, k, "pres", JSONObject().put("src", u.uid).put("what", "off")) }
            "pub" -> {
                val msg = post(ses.space, k, u.uid, b.opt("content") ?: "", b.optJSONObject("head")) { ctrl(202, "accepted", JSONObject().put("seq", it.getInt("seq"))) }
                watchers.forEach { it(ses.space, u, what, k, msg) }
            }
            "set" -> {
                val pub = b.optJSONObject("desc")?.optJSONObject("public")
                if (topic != "me" || pub == null) return ctrl(501, "not implemented")
                val mine = side(ses.space).public.getOrPut(u.uid) { JSONObject() }
                pub.keys().forEach { mine.put(it, pub.get(it)) }
                ctrl(200, "ok")
                for (o in sessions.values) if (o.space === ses.space && o.user != null && o.user !== u && o.topics.contains("me:${o.user!!.uid}"))
                    o.send("pres", JSONObject().put("topic", "me").put("src", u.uid).put("what", "upd"))
            }
            "note" -> {
                if (b.optString("what") == "read" && b.has("seq"))
                    ses.space.read.getOrPut(u.login) { HashMap() }[k] = b.getInt("seq")
                val info = JSONObject(b.toString()).put("from", u.uid)
                // Watchers first: what they post (a call's new state) reaches the sessions before the note.
                watchers.forEach { it(ses.space, u, what, k, b) }
                fanOut(ses.space, ses, k, "info", info)
            }
            else -> ctrl(501, "not implemented")
        }
    }

    /** A session is over: it leaves its topics (the others see pres off). */
    private fun ended(ses: Session) {
        if (sessions.remove(ses.sid) == null) return
        val u = ses.user ?: return
        for (k in ses.topics) fanOut(ses.space, ses, k, "pres", JSONObject().put("src", u.uid).put("what", "off"))
    }

    companion object {
        const val POLL_S = 50L
        const val TURN_TTL = 3600L
    }
}
