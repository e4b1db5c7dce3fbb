package ru.cytelio.efir.app

/**
 * The app's event log (`native_*`, `att_*`). Its events go out with [NatLog]'s: buffered and
 * shipped via `POST /events` with the next flush (~5 s), `logNow` events in ~300 ms; the fields
 * ride along as extras.
 */
object EventLog {
    /** The login the events are sent for: NatLog sends the stored one. */
    fun setLogin(login: String) {
        Space.appContext()?.getSharedPreferences("efir", 0)?.edit()?.putString("login", login)?.apply()
    }

    /** One id for all events of a call: topic and call id. */
    fun cid(topic: String, callId: String): String = "$topic:$callId"

    /** Routine event: shipped with the next flush (~5 s). Null fields are skipped. */
    fun log(ev: String, fields: Map<String, Any?> = emptyMap()) = NatLog.log(ev, extra = fields)

    /** Same as log(), shipped in ~300 ms. */
    fun logNow(ev: String, fields: Map<String, Any?> = emptyMap()) = NatLog.now(ev, extra = fields)
}
