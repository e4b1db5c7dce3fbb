/*
 * Logs a publish reply and passes done the code, plus seq only for a 2xx reply that carries it,
 * otherwise null.
 */
package ru.cytelio.efir.app

import org.json.JSONObject

internal class PublishCall(
	private val topic: String,
	private val webrtc: String,
	private val done: ((Int?, Int) -> Unit)?
): (Int, JSONObject) -> Unit {
	override fun invoke(code: Int, params: JSONObject)
	{
		NatLog.log("nat_link_pub", topic + " webrtc=" + webrtc + " code=" + code + " seq=" + (params.opt("seq") ?: "-"))
		done?.invoke(if (code in 200..299 && params.has("seq")) params.optInt("seq") else null, code)
	}
}
