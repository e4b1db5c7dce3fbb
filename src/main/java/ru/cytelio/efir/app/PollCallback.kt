/*
 * Runs one long poll. Each answer is handled on the main thread, where its frames go to
 * link.handle and a new poll starts while the generation g is unchanged, so polls chain one after
 * another.
 */
package ru.cytelio.efir.app

import org.json.JSONObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.io.InterruptedIOException

class PollCallback(
	private val link: TinodeLink,
	private val g: Int
): Callback {
	private fun got(body: String, http: Int)
	{
		// A stale poll neither handles frames nor starts another poll.
		if (link.gen != g) return
		if (http !in 200..299) {
			NatLog.log("nat_lp_poll", "http=" + http)
			link.fail("lp poll http=" + http)
			return
		}
		// A blank body passes no frame but still leads to the next poll.
		if (body.isNotBlank())
			if (try {
					JSONObject(body)
				} catch (e: Exception) {
					null
				} == null) // not a single JSON object: each non-blank line is a frame
				body.split('\n').filter { it.isNotBlank() }.forEach { link.handle(it) }
			else
				link.handle(body)
		// Checked again after handling, so polling continues only if gen is still g.
		if (link.gen == g) link.poll(g)
	}

	private fun onFailure(i: Int, e: IOException, call: Call)
	{
		if (link.gen != i) return
		if (e is InterruptedIOException && !call.isCanceled()) // timed out without being cancelled: poll again
			link.poll(i)
		else {
			NatLog.log("nat_lp_poll", TinodeLink.errDesc(e))
			link.fail("lp poll " + TinodeLink.errDesc(e))
		}
	}

	override fun onFailure(call: Call, e: IOException)
	{
		link.main.post { onFailure(g, e, call) }
	}

	override fun onResponse(call: Call, response: Response)
	{
		val body = try {
			response.body?.string() ?: ""
		} catch (e: Exception) {
			""
		} finally {
			response.close()
		}
		val http = response.code
		link.main.post { got(body, http) }
	}
}
