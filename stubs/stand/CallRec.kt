// Stand-in for the Efir server's call recording (/messenger-api/callrec/*): a client that records a
// call opens a session (start → sid; refused with {off} while the user's `callrec` flag is off),
// uploads each track's audio as numbered parts of AAC in ADTS frames (chunk), pings while it
// records and closes the session with each track's duration (stop). The parts are kept in memory
// per session and track; /stand/callrec gives them back as what a player would make of them.
package stand

import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class CallRec(api: Api) {
    private class Track(val wire: String) {
        /** part → its ADTS bytes. */
        val parts = sortedMapOf<Int, ByteArray>()
        var durMs = -1L
    }

    private class Session(val sid: String, val login: String, val topic: String, val kind: String) {
        var open = true
        var pings = 0
        val tracks = sortedMapOf<Int, Track>()
    }

    /** Sessions by sid, per space (each space's under its lock). */
    private val sessions = ConcurrentHashMap<Space, LinkedHashMap<String, Session>>()

    init {
        api.post("/messenger-api/callrec/start") { s, b, r ->
            val u = user(s, r) ?: return@post Api.reply(401, "auth")
            if (b.optString("topic").isEmpty()) return@post Api.reply(400, "topic")
            if (!u.flags.optBoolean("callrec")) return@post Api.ok(JSONObject().put("off", true))
            val ses = Session(UUID.randomUUID().toString(), u.login, b.getString("topic"), b.optString("kind"))
            sessions.getOrPut(s) { LinkedHashMap() }[ses.sid] = ses
            Api.ok(JSONObject().put("sid", ses.sid))
        }
        api.raw.add("POST /messenger-api/callrec/chunk")
        api.post("/messenger-api/callrec/chunk") { s, _, r ->
            val q = r.requestUrl!!
            val ses = open(s, r, q.queryParameter("sid")) ?: return@post Api.reply(404, "not_recording")
            val tno = q.queryParameter("tno")?.toIntOrNull() ?: return@post Api.reply(400, "tno")
            val part = q.queryParameter("part")?.toIntOrNull() ?: return@post Api.reply(400, "part")
            val bytes = r.body.readByteArray()
            if (frames(bytes) == null) return@post Api.reply(400, "adts")
            val t = ses.tracks.getOrPut(tno) { Track(q.queryParameter("wire").orEmpty()) }
            if (t.parts.containsKey(part)) return@post Api.ok(JSONObject().put("dup", true))
            t.parts[part] = bytes
            Api.ok()
        }
        api.post("/messenger-api/callrec/ping") { s, b, r ->
            val ses = open(s, r, b.optString("sid")) ?: return@post Api.reply(404, "not_recording")
            ses.pings++
            Api.ok()
        }
        api.post("/messenger-api/callrec/stop") { s, b, r ->
            val ses = open(s, r, b.optString("sid")) ?: return@post Api.reply(404, "not_recording")
            val arr = b.optJSONArray("tracks") ?: JSONArray()
            for (i in 0 until arr.length()) arr.getJSONObject(i).let { ses.tracks.getOrPut(it.getInt("tno")) { Track("") }.durMs = it.optLong("dur_ms") }
            ses.open = false
            Api.ok()
        }
        // Per session: its tracks, each with its parts joined and read as ADTS (frames, ms).
        api.routes["GET /stand/callrec"] = { s, _, _ ->
            Api.ok(JSONObject().put("sessions", JSONArray((sessions[s]?.values ?: emptyList()).map { ses ->
                JSONObject().put("sid", ses.sid).put("login", ses.login).put("topic", ses.topic).put("kind", ses.kind)
                    .put("open", ses.open).put("pings", ses.pings).put("tracks", JSONArray(ses.tracks.map { (tno, t) ->
                        val all = t.parts.values.fold(ByteArray(0)) { a, p -> a + p }
                        val f = frames(all)
                        JSONObject().put("tno", tno).put("wire", t.wire).put("parts", JSONArray(t.parts.keys))
                            .put("bytes", all.size).put("frames", f?.first ?: -1).put("ms", f?.second ?: -1).put("dur_ms", t.durMs)
                    }))
            })))
        }
    }

    private fun user(s: Space, r: RecordedRequest) = s.byToken(r.getHeader("X-Tinode-Auth")?.removePrefix("Token "))

    /** The open session [sid] of the requesting user. */
    private fun open(s: Space, r: RecordedRequest, sid: String?): Session? {
        val u = user(s, r) ?: return null
        return sessions[s]?.get(sid)?.takeIf { it.open && it.login == u.login }
    }

    /** Reads [b] as back-to-back ADTS frames: how many AAC frames (1024 samples each) and how long
     *  they play in ms; null unless it is whole frames with their sync words. */
    private fun frames(b: ByteArray): Pair<Int, Long>? {
        var at = 0
        var n = 0
        var ms = 0.0
        while (at < b.size) {
            if (b.size - at < 7 || b[at].toInt() and 0xFF != 0xFF || b[at + 1].toInt() and 0xF0 != 0xF0) return null
            val rate = RATES.getOrNull((b[at + 2].toInt() shr 2) and 0xF) ?: return null
            val len = ((b[at + 3].toInt() and 3) shl 11) or ((b[at + 4].toInt() and 0xFF) shl 3) or ((b[at + 5].toInt() and 0xFF) shr 5)
            if (len < 7 || at + len > b.size) return null
            val blocks = (b[at + 6].toInt() and 3) + 1
            n += blocks
            ms += blocks * 1024.0 * 1000 / rate
            at += len
        }
        return n to ms.toLong()
    }

    companion object {
        private val RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
    }
}
