// Stand-in for the Efir server's call relay (/messenger-api/call/relay): the path for a 1:1 call's
// events besides Tinode. Each side posts its events (`{topic, seq, ev, data, k, token}`: the topic as
// it names it, seq = the call's id, k = the event's key) and polls the other side's
// (`/call/relay/poll` `{topic, seq, after, token}` → `{msgs: [{i, ev, data, k}]}`, those with id > after).
package stand

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class Relay(api: Api) {
    private class Msg(val i: Int, val from: String, val ev: String, val data: JSONObject, val k: String)

    /** Events by "1:1 topic key/seq", per space (the routes run under their space's lock). */
    private val calls = ConcurrentHashMap<Space, HashMap<String, ArrayList<Msg>>>()

    init {
        api.post("/messenger-api/call/relay") { s, b, _ ->
            call(s, b) { u, msgs ->
                msgs.add(Msg(msgs.size + 1, u.uid, b.optString("ev"), b.optJSONObject("data") ?: JSONObject(), b.optString("k")))
                Api.ok(JSONObject().put("i", msgs.size))
            }
        }
        api.post("/messenger-api/call/relay/poll") { s, b, _ ->
            call(s, b) { u, msgs ->
                val after = b.optInt("after")
                Api.ok(JSONObject().put("msgs", JSONArray(msgs.filter { it.i > after && it.from != u.uid }.map {
                    JSONObject().put("i", it.i).put("ev", it.ev).put("data", it.data).put("k", it.k)
                })))
            }
        }
    }

    /** The events of the call [b] names, for the user of its token (topic "usrX": the 1:1 topic with X). */
    private fun call(s: Space, b: JSONObject, then: (User, ArrayList<Msg>) -> MockResponse): MockResponse {
        val u = s.byToken(b.optString("token")) ?: return Api.reply(401, "auth")
        val peer = s.byUid(b.optString("topic")) ?: return Api.reply(404, "topic")
        val key = "p2p" + listOf(u.uid, peer.uid).sorted().joinToString("-") + "/" + b.optInt("seq")
        return then(u, calls.getOrPut(s) { HashMap() }.getOrPut(key) { ArrayList() })
    }
}
