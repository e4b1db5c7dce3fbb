/*
 * Logs the outcome of the busy-status set request, recording only whether a busy time was set and
 * the response code.
 */
package ru.cytelio.efir.app

import org.json.JSONObject

internal class BusyDoSetResult(
    private val untilMs: Long
) : (Int, JSONObject) -> Unit {
    override fun invoke(
        code: Int,
        ctrl: JSONObject
    ) {
        NatLog.log("nat_busy_set", "u=${if (untilMs > 0) "on" else "0"} code=$code")
    }
}
