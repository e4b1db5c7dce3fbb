/*
 * Handles the answer to the long-polling session open request on the main thread. It checks that
 * the link is still on the same generation and still connecting, then reads ctrl.params.sid from
 * the body. On HTTP 201 with a sid it stores the poll URL, then starts polling and the handshake;
 * otherwise the link fails.
 */
package ru.cytelio.efir.app

import org.json.JSONObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class OpenLpCallback(
	private val link: TinodeLink,
	private val g: Int,
	private val base: String
): Callback {
	private fun got(body: String?, http: Int)
	{
		// Drops answers that belong to an older connect attempt.
		if (link.gen != g || link.state != TinodeLink.State.CONNECTING) return
		val resp = try {
			JSONObject(body ?: "").optJSONObject("ctrl")?.optJSONObject("params")?.optString("sid")
		} catch (e: Exception) {
			null
		}
		if (http != 201 || resp.isNullOrEmpty()) {
			link.fail("lp open http=" + http)
			return
		}
		link.lpUrl = base + "&sid=" + resp
		NatLog.log("nat_link_lp_open", (System.currentTimeMillis() - link.connectStarted).toString() + "ms")
		link.poll(g)
		link.handshake(g)
	}

	override fun onFailure(call: Call, e: IOException)
	{
		link.main.post(TinodeErrorTask(link, g, e, 0))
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
		val http = response.code
		link.main.post { got(body, http) }
	}
}
