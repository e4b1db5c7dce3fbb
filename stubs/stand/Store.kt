// Stand-in for the Efir server (https://site.example and its space subdomains): the state it keeps,
// in memory. Spaces and their users (login, uid, name, auth token, feature flags) come from the
// config file the stand-in ships (stand.json); everything else is made by the requests.
package stand

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class User(val login: String, val uid: String, val name: String, val authToken: String, val flags: JSONObject)

/** One Efir space: a host of its own, with its users and what they did. */
class Space(val host: String, val name: String, val users: List<User>) {
    /** Device push token → login it was registered for. */
    val devices = LinkedHashMap<String, String>()
    val events = JSONArray()
    /** login → topic → seq read up to. */
    val read = HashMap<String, HashMap<String, Int>>()
    val muted = HashMap<String, MutableSet<String>>()
    /** topic → its messages, seq from 1. */
    val topics = HashMap<String, JSONArray>()
    /** Urgent alert id → its state. */
    val urgent = LinkedHashMap<String, JSONObject>()
    val declines = JSONArray()

    fun byToken(token: String?): User? = users.firstOrNull { token != null && token.isNotEmpty() && it.authToken == token }
    fun byLogin(login: String?): User? = users.firstOrNull { it.login == login }
    fun byUid(uid: String?): User? = users.firstOrNull { it.uid == uid }

    /** Appends a message to [topic] and gives it the topic's next seq. */
    fun publish(topic: String, from: String, content: Any): JSONObject {
        val msgs = topics.getOrPut(topic) { JSONArray() }
        val m = JSONObject().put("topic", topic).put("from", from).put("seq", msgs.length() + 1)
            .put("ts", System.currentTimeMillis()).put("content", content)
        msgs.put(m)
        return m
    }

    fun toJson(): JSONObject = JSONObject().put("host", host).put("space", name)
        .put("devices", JSONObject(devices as Map<*, *>)).put("events", events)
        .put("read", JSONObject(read as Map<*, *>)).put("muted", JSONObject(muted.mapValues { JSONArray(it.value) }))
        .put("topics", JSONObject(topics as Map<*, *>)).put("urgent", JSONObject(urgent as Map<*, *>))
        .put("declines", declines)
}

class Store(config: File) {
    val spaces: List<Space>

    /** Device push token → messages waiting for the device to fetch them. */
    private val pushes = HashMap<String, LinkedBlockingQueue<JSONObject>>()

    init {
        val cfg = JSONObject(config.readText())
        val arr = cfg.getJSONArray("spaces")
        spaces = (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            val us = s.getJSONArray("users")
            Space(s.getString("host"), s.getString("space"), (0 until us.length()).map { j ->
                val u = us.getJSONObject(j)
                User(u.getString("login"), u.getString("uid"), u.getString("name"), u.getString("authToken"),
                    u.optJSONObject("flags") ?: JSONObject())
            })
        }
    }

    fun space(host: String?): Space? = spaces.firstOrNull { it.host == host?.substringBefore(':')?.lowercase() }

    private fun queue(token: String) = synchronized(pushes) { pushes.getOrPut(token) { LinkedBlockingQueue() } }

    /** Queues [data] for every device [login] registered in [space]; gives how many got it. */
    fun push(space: Space, login: String, data: JSONObject): Int {
        val tokens = synchronized(space) { space.devices.filterValues { it == login }.keys.toList() }
        tokens.forEach { queue(it).put(JSONObject(data.put("space", space.name).toString())) }
        return tokens.size
    }

    /** Waits up to [waitMs] for the first message to [token], then takes all that are queued. */
    fun fetch(token: String, waitMs: Long): JSONArray {
        val q = queue(token)
        val out = JSONArray()
        q.poll(waitMs, TimeUnit.MILLISECONDS)?.let { out.put(it) } ?: return out
        while (true) out.put(q.poll() ?: break)
        return out
    }

    fun toJson(): JSONObject = JSONObject().put("spaces", JSONArray(spaces.map { synchronized(it) { it.toJson() } }))
}
