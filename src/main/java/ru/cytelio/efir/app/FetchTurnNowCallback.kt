/*
 * Receives one answer from a TURN endpoint, parses its iceServers and ttl, and posts the result to
 * the main handler so got runs there. Several such callbacks share pending, saw401 and finished.
 * Each answer decrements pending, and the first list that contains a turn URL is cached and ends
 * the fetch through TinodeLink.fetchTurnNowFinish.
 */
package ru.cytelio.efir.app

import android.content.SharedPreferences
import android.os.Handler
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

// Handles one TURN endpoint answer; the first server list carrying a turn URL is cached and finishes the fetch.
class FetchTurnNowCallback(
	private val main: Handler,
	private val pending: Ref.IntRef,
	private val saw401: Ref.BooleanRef,
	private val p: SharedPreferences,
	private val sfx: String,
	private val api: String,
	private val finished: Ref.BooleanRef,
	private val t0: Long
): Callback {
	fun got(list: JSONArray, ttl: Long, st: Int, err: String)
	{
		// Counted down on success and failure alike, so the last answer to arrive can close the
		// fetch with "none".
		pending.element--
		if (st == 401) saw401.element = true
		for (i in 0 until list.length()) {
			val o = list.optJSONObject(i) ?: continue
			// urls may be an array or a single value; a missing value becomes an empty string,
			// which never starts with turn.
			val urls = o.opt("urls").let { u ->
				when(u) {
					is JSONArray -> (0 until u.length()).map { u.optString(it) }
					else -> listOf(u?.toString() ?: "")
				}
			}
			for (u in urls) {
				if (u.startsWith("turn")) {
					// Expiry is set 120 seconds early: ttl 600 stores now plus 480000 ms, and a
					// ttl of 0 skips caching.
					if (ttl > 0L) p.edit().putString("turnServers" + sfx, list.toString())
						.putLong("turnExpiry" + sfx, System.currentTimeMillis() + (ttl - 120L) * 1000L)
						.apply()
					val host = api.removePrefix("https://").let { it.substringBefore('/', it) }
					TinodeLink.fetchTurnNowFinish(finished, saw401, t0, list, host)
					return
				}
			}
		}
		val host = api.removePrefix("https://").let { it.substringBefore('/', it) }
		NatLog.log("nat_turn_fail", host + " http=" + st + " n=" + list.length() + " " + err)
		if (pending.element == 0) TinodeLink.fetchTurnNowFinish(finished, saw401, t0, list, "none")
	}

	override fun onFailure(call: Call, e: IOException)
	{
		main.post { got(JSONArray(), 0L, 0, TinodeLink.errDesc(e)) }
	}

	override fun onResponse(call: Call, response: Response)
	{
		val body = try {
			response.body?.string()
		} catch (e: Exception) {
			null
		} finally {
			response.close()
		}
		var servers = JSONArray()
		var ttl = 0L
		try {
			val obj = JSONObject(body ?: "")
			servers = obj.optJSONArray("iceServers") ?: JSONArray()
			ttl = obj.optLong("ttl", 0L)
		} catch (e: Exception) {}
		val http = response.code
		main.post { got(servers, ttl, http, "") }
	}
}
