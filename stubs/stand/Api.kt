// Stand-in for the Efir server's REST API under /messenger-api, answering from the state in
// [Store]; plus /stand/* for the push service and for tests to read the state back.
package stand

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** A route: (space, JSON body, request) → reply. */
typealias Route = (Space, JSONObject, RecordedRequest) -> MockResponse

class Api(val store: Store) : Dispatcher() {
    /** Routes by method and path (without the query); other parts of the stand-in add theirs. */
    val routes = HashMap<String, Route>()
    /** Routes that wait (long polls): they run without holding their space's lock. */
    val waiting = HashSet<String>()
    /** Routes whose body is bytes, not JSON: they read the request's body themselves. */
    val raw = HashSet<String>()

    init {
        post("/messenger-api/push/fcm-register") { s, b, _ ->
            val token = b.optString("token"); val login = b.optString("login")
            val auth = b.optString("authToken")
            when {
                token.isEmpty() || s.byLogin(login) == null -> reply(400, "bad")
                auth.isNotEmpty() && s.byToken(auth)?.login != login -> reply(401, "auth")
                else -> { s.devices[token] = login; ok() }
            }
        }
        post("/messenger-api/push/fcm-unregister") { s, b, _ ->
            if (s.devices.remove(b.optString("token")) == null) reply(404, "unknown") else ok()
        }
        post("/messenger-api/push/act") { s, b, _ ->
            val u = s.byToken(b.optString("authToken")) ?: return@post reply(401, "auth")
            val topic = b.optString("topic")
            when (b.optString("op")) {
                "read" -> {
                    val seq = if (b.has("seq")) b.getInt("seq") else s.topics[topic]?.length() ?: 0
                    s.read.getOrPut(u.login) { HashMap() }[topic] = seq
                    ok(JSONObject().put("read", seq))
                }
                "mute" -> { s.muted.getOrPut(u.login) { LinkedHashSet() }.add(topic); ok() }
                else -> reply(400, "op")
            }
        }
        post("/messenger-api/push/reply") { s, b, _ ->
            val u = s.byToken(b.optString("authToken")) ?: return@post reply(401, "auth")
            val text = b.optString("text")
            if (text.isEmpty() || b.optString("topic").isEmpty()) return@post reply(400, "empty")
            ok(JSONObject().put("seq", s.publish(b.getString("topic"), u.uid, text).getInt("seq")))
        }
        post("/messenger-api/urgent/got") { s, b, _ -> urgent(s, b) { a -> a.put("got", System.currentTimeMillis()); ok() } }
        post("/messenger-api/urgent/ack") { s, b, _ ->
            urgent(s, b) { a ->
                when {
                    a.optString("state") != "open" -> reply(409, "closed")
                    b.optString("op") == "later" -> { a.put("later", a.optInt("later") + 1).put("via", b.optString("via")); ok() }
                    else -> { a.put("state", "seen").put("via", b.optString("via")); ok() }
                }
            }
        }
        post("/messenger-api/events") { s, b, r ->
            val evs = b.optJSONArray("events") ?: return@post reply(400, "events")
            for (i in 0 until evs.length()) s.events.put(evs.getJSONObject(i).put("login", b.optString("login"))
                .put("src", b.optString("src")).put("sess", b.optString("sess"))
                .put("auth", r.getHeader("X-Tinode-Auth") ?: ""))
            ok(JSONObject().put("n", evs.length()))
        }
        routes["GET /messenger-api/features"] = { s, _, r ->
            val u = s.byLogin(r.requestUrl?.queryParameter("login"))
            if (u == null) reply(404, "login") else ok(JSONObject().put("flags", u.flags))
        }
        // Tests turn a login's feature flags on and off: {login, flags: {name: value}}.
        post("/stand/flags") { s, b, _ ->
            val u = s.byLogin(b.optString("login")) ?: return@post reply(404, "login")
            b.optJSONObject("flags")?.let { f -> f.keys().forEach { u.flags.put(it, f.get(it)) } }
            ok(JSONObject().put("flags", u.flags))
        }
        post("/messenger-api/call/decline") { s, b, _ ->
            val login = s.devices[b.optString("token")] ?: return@post reply(401, "token")
            s.declines.put(JSONObject().put("topic", b.optString("topic")).put("callId", b.optString("callId")).put("by", login))
            ok()
        }

        // The push service: queue a push to a login's devices, and let a device fetch its pushes.
        post("/stand/push") { s, b, _ ->
            val data = b.optJSONObject("data") ?: return@post reply(400, "data")
            when (data.optString("type")) {
                "urgent" -> openUrgent(s, data)
                // The server sends a cancel once it closed the alert itself; st says why.
                "urgent_cancel", "urgent_stop" -> s.urgent[urgId(data)]?.put("state", data.optString("st").ifEmpty { "remote" })
            }
            ok(JSONObject().put("devices", store.push(s, b.optString("login"), data)))
        }
        waiting.add("GET /stand/push/fetch")
        routes["GET /stand/push/fetch"] = { _, _, r ->
            val token = r.requestUrl?.queryParameter("token").orEmpty()
            val wait = r.requestUrl?.queryParameter("wait")?.toLongOrNull() ?: 0L
            ok(JSONObject().put("msgs", store.fetch(token, wait)))
        }
        routes["GET /stand/state"] = { _, _, _ -> ok(store.toJson()) }
    }

    fun post(path: String, route: Route) { routes["POST $path"] = route }

    /** An urgent push opens its alert, with an access key the push carries as "a". */
    private fun openUrgent(s: Space, data: JSONObject) {
        val id = urgId(data).ifEmpty { (s.urgent.size + 1).toString() }
        val a = s.urgent[id]?.optString("a") ?: java.util.UUID.randomUUID().toString()
        data.put("urg", id).put("a", a)
        s.urgent.getOrPut(id) { JSONObject().put("id", id).put("a", a).put("state", "open").put("to", data.optString("to")) }
    }

    private fun urgId(data: JSONObject) = data.optString("urg").ifEmpty { data.optString("id") }

    /** Finds the alert of an urgent request; the user's token or the alert's key must match. */
    private fun urgent(s: Space, b: JSONObject, then: (JSONObject) -> MockResponse): MockResponse {
        val a = s.urgent[b.optString("id")] ?: return reply(404, "id")
        val byToken = s.byToken(b.optString("token"))
        if (byToken == null && (b.optString("a").isEmpty() || b.optString("a") != a.optString("a"))) return reply(401, "auth")
        return then(a)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // HTTP/2 requests name the host in ":authority".
        val space = store.space(request.getHeader("Host") ?: request.getHeader(":authority")) ?: return reply(421, "host")
        val key = "${request.method} ${request.requestUrl?.encodedPath}"
        val route = routes[key] ?: return reply(404, "path")
        val text = if (key in raw) "" else request.body.readUtf8()
        val body = try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (_: Exception) { return reply(400, "json") }
        return if (key in waiting) route(space, body, request) else synchronized(space) { route(space, body, request) }
    }

    companion object {
        fun ok(body: JSONObject = JSONObject().put("ok", true)): MockResponse =
            MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

        fun reply(code: Int, error: String): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(JSONObject().put("error", error).toString())
    }
}
