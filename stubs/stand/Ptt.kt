// Stand-in for the Efir server's push-to-talk part (/messenger-api/ptt/...): the floor of each channel
// (a group topic), which one user holds at a time, taken and released with the user's auth token;
// and who listens to a channel in the background: when someone takes a free floor, those listeners
// get a "ptt" push on their devices. /stand/ptt shows the space's floors and listeners to tests.
package stand

import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class Ptt(api: Api) {
    private class Side {
        /** topic → who holds its floor. */
        val floors = HashMap<String, User>()
        /** topic → logins listening in the background. */
        val listeners = HashMap<String, MutableSet<String>>()
    }

    private val sides = ConcurrentHashMap<Space, Side>()

    init {
        fun route(path: String, then: (Space, Side, User, String, JSONObject) -> MockResponse) =
            api.post("/messenger-api/ptt/$path") { s, b, _ ->
                val u = s.byToken(b.optString("authToken"))
                val topic = b.optString("topic")
                when {
                    u == null -> Api.reply(401, "auth")
                    !topic.startsWith("grp") -> Api.reply(400, "topic")
                    else -> then(s, sides.getOrPut(s) { Side() }, u, topic, b)
                }
            }
        route("take") { s, side, u, topic, _ ->
            val cur = side.floors[topic]
            if (cur != null && cur !== u) {
                Api.ok(JSONObject().put("ok", false).put("busy", true).put("name", cur.name)).setResponseCode(409)
            } else {
                side.floors[topic] = u
                if (cur == null) side.listeners[topic].orEmpty().filter { it != u.login }.forEach {
                    api.store.push(s, it, JSONObject().put("type", "ptt").put("topic", topic).put("name", u.name))
                }
                Api.ok(JSONObject().put("ok", true).put("name", u.name))
            }
        }
        route("release") { _, side, u, topic, _ ->
            if (side.floors[topic] !== u) Api.reply(409, "not_holder")
            else { side.floors.remove(topic); Api.ok() }
        }
        route("register") { _, side, u, topic, b ->
            val set = side.listeners.getOrPut(topic) { LinkedHashSet() }
            if (b.optBoolean("on")) set.add(u.login) else set.remove(u.login)
            Api.ok()
        }
        api.routes["GET /stand/ptt"] = { s, _, _ ->
            val side = sides.getOrPut(s) { Side() }
            Api.ok(JSONObject().put("floors", JSONObject(side.floors.mapValues { it.value.login }))
                .put("listeners", JSONObject(side.listeners.mapValues { it.value.toList() })))
        }
    }
}
