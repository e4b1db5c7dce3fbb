// Stand-in for the Efir server's side of 1:1 calls. A call is a message in the 1:1 topic whose head
// carries `webrtc: "started"`; its seq is the call's id. The call events the two sides send each
// other as Tinode notes (what "call": accept, offer, answer, ice-candidate, hang-up) and
// /call/decline move its state on: accepted, finished; declined, missed, busy (a second call in a
// topic that has one under way). Each new state goes into the topic as a message whose head has
// `webrtc` and `replace: ":<seq>"`. The callee's devices get the `call` push, and `call_cancel`
// when the caller gives up; the caller's devices get `call_declined`.
package stand

import org.json.JSONObject

class Calls(private val api: Api, private val tinode: Tinode) {
    private class Call(val key: String, val seq: Int, val caller: User, val callee: User) {
        var state = "started"
        val live get() = state == "started" || state == "accepted"
    }

    /** Calls by "topic key/seq", per space. */
    private val calls = HashMap<Space, HashMap<String, Call>>()

    init {
        tinode.watchers.add { s, u, what, key, f -> if (key.startsWith("p2p")) synchronized(calls) { frame(s, u, what, key, f) } }
        val decline = api.routes.getValue("POST /messenger-api/call/decline")
        api.post("/messenger-api/call/decline") { s, b, r ->
            val reply = decline(s, b, r)
            val by = s.byLogin(s.devices[b.optString("token")])
            val caller = s.byUid(b.optString("topic"))
            if (by != null && caller != null) synchronized(calls) {
                find(s, key(by.uid, caller.uid), b.optString("callId").toIntOrNull())?.takeIf { it.state == "started" }?.let { set(s, it, "declined") }
                api.store.push(s, caller.login, JSONObject().put("type", "call_declined").put("topic", by.uid))
            }
            reply
        }
    }

    private fun key(a: String, b: String) = "p2p" + listOf(a, b).sorted().joinToString("-")

    private fun find(s: Space, key: String, seq: Int?) = calls[s]?.get("$key/$seq")

    private fun frame(s: Space, u: User, what: String, key: String, f: JSONObject) {
        val head = f.optJSONObject("head")
        if (what == "pub" && head?.optString("webrtc") == "started" && !head.has("replace")) {
            val callee = s.byUid(key.removePrefix("p2p").split("-").firstOrNull { it != u.uid }) ?: return
            val c = Call(key, f.getInt("seq"), u, callee)
            val busy = calls[s]?.values?.any { it.key == key && it.live } == true
            calls.getOrPut(s) { HashMap() }["$key/${c.seq}"] = c
            if (busy) return set(s, c, "busy")
            api.store.push(s, callee.login, JSONObject().put("type", "call").put("topic", u.uid).put("callId", c.seq.toString())
                .put("caller", u.name).put("aonly", if (head.optBoolean("aonly", true)) "1" else "0"))
            return
        }
        if (what != "note" || f.optString("what") != "call") return
        val c = find(s, key, f.optInt("seq")) ?: return
        when (f.optString("event")) {
            "accept" -> if (u === c.callee && c.state == "started") set(s, c, "accepted")
            "hang-up" -> when {
                c.state == "accepted" -> set(s, c, "finished")
                c.state != "started" -> {}
                u === c.callee -> set(s, c, "declined")
                else -> {
                    set(s, c, "missed")
                    api.store.push(s, c.callee.login, JSONObject().put("type", "call_cancel").put("topic", c.caller.uid).put("callId", c.seq.toString()))
                }
            }
        }
    }

    private fun set(s: Space, c: Call, state: String) {
        c.state = state
        tinode.post(s, c.key, c.caller.uid, "", JSONObject().put("webrtc", state).put("replace", ":${c.seq}"))
    }
}
