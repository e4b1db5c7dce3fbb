/*
 * Receives a refreshed token and fetches TURN servers with it, or, when no token arrived, hands
 * the current list to done unchanged.
 */
package ru.cytelio.efir.app

import org.json.JSONArray

internal class TurnServersCallback(
    private val done: (JSONArray) -> Unit,
    private val list: JSONArray,
    private val link: TinodeLink
) : (String?) -> Unit {
    override fun invoke(
        fresh: String?
    ) {
        if (fresh == null) {
            done.invoke(list)
            return
        }
        // Stores the fresh token on the link so later requests use it, and then fetches with it.
        if (fresh != link.token) link.token = fresh
        TinodeLink.fetchTurnNow(
            link.apiBases,
            fresh,
            link.prefs,
            done,
            link.turnSuffix
        )
    }
}
