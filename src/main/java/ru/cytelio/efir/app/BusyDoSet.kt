package ru.cytelio.efir.app

import org.json.JSONObject

/** Publishes the busy-until time in the `azmbusy` field of the `me` topic's
 *  public description via a Tinode `set` request. */
internal class BusyDoSet(
    private val untilMs: Long,
    private val link: TinodeLink
) : () -> Unit {
    override fun invoke() {
        // For example, untilMs 0 produces {"azmbusy":{"u":0}}.
        val busy = JSONObject().put("azmbusy", JSONObject().put("u", untilMs))
        // The request id comes from link.id(). The result goes only to BusyDoSetResult, which logs
        // it.
        link.send(
            JSONObject().put(
                "set",
                JSONObject()
                    .put("id", link.id())
                    .put("topic", "me")
                    .put("desc", JSONObject().put("public", busy))
            ),
            BusyDoSetResult(
                untilMs
            )
        )
    }
}
