package ru.cytelio.efir.app

import org.json.JSONArray

// Ignores the fetched server list.
internal object PrefetchTurnLogger : Function1<JSONArray, Unit> {
	/**
	 * Despite the name, nothing is logged or stored.
	 */
	override fun invoke(it: JSONArray) {}
}
