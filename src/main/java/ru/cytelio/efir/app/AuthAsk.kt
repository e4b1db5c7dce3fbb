/*
 * Gets a fresh auth token from the WebView page. ask answers at once from stored tokens; otherwise
 * it queues the caller, nudges the page through JavaScript at most once per ASK_GAP_MS, and fails
 * the caller with null after WAIT_MS. changed answers queued callers on the main thread.
 */
package ru.cytelio.efir.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import callbacks.ResultCallback

/** Запрос свежего токена со страницы */
object AuthAsk {
  private const val ASK_GAP_MS = 3_000L
  const val WAIT_MS = 12_000L

  private val main = Handler(Looper.getMainLooper())
  private var lastAsk = 0L
  private val waits = ArrayList<PendingAsk>()
  class PendingAsk(val origin: String, val old: String, val cb: (String?) -> Unit)

  fun tokenFor(origin: String): String {
    val o = Space.normalize(origin) ?: origin
    Spaces.all().firstOrNull { it.origin == o && it.authToken.isNotEmpty() }?.let { return it.authToken }
    // Prefs serve only the current space; without an app context the result is empty.
    if (o == Space.origin()) prefs()?.getString("authToken", "")?.let { return it }
    return ""
  }

  /** страница принесла свежий токен — будим ждущих */
  fun changed() { main.post { notifyChanged() } }

  private fun notifyChanged() {
    if (waits.isEmpty()) return
    val it = waits.iterator(); val ready = ArrayList<Pair<PendingAsk, String>>()
    while (it.hasNext()) {
      val w = it.next(); val t = tokenFor(w.origin)
      if (t.isNotEmpty() && t != w.old) { it.remove(); ready.add(w to t) }
    }
    // Callbacks run after the loop, so a callback that calls ask and adds to waits cannot break
    // the iterator.
    for ((w, t) in ready) { NatLog.now("nat_auth_fresh", "why=page"); w.cb(t) }
  }

  /** токен протух — молим страницу и ждём; все просьбы за время ожидания сидят на одном ответе */
  fun fresh(origin: String, old: String, why: String, cb: (String?) -> Unit) {
    main.post(AuthTask(origin, old, why, ResultCallback(cb)))
  }

  @JvmStatic
  fun ask(origin: String, old: String, why: String, cb: (String?) -> Unit) {
    val have = tokenFor(origin)
    if (have.isNotEmpty() && have != old) { NatLog.now("nat_auth_fresh", "why=$why have"); cb(have); return }
    if (!MainActivity.pageAlive()) { NatLog.now("nat_auth_ask_fail", "why=$why nopage"); cb(null); return }
    val w = PendingAsk(origin, old, cb)
    waits.add(w)
    val now = System.currentTimeMillis()
    // lastAsk starts at 0, so the first ask always nudges; asks at 0 and 2000 ms share one nudge,
    // and an ask at 3500 ms sends another.
    if (now - lastAsk > ASK_GAP_MS) {
      lastAsk = now
      NatLog.now("nat_auth_ask", "why=$why")
      MainActivity.evalJs("window.__efirAuthStale && window.__efirAuthStale(${BridgeGuard.jsLit(origin)})")
    }
    // The timeout calls cb only if w is still queued, so a caller already answered by
    // notifyChanged is not failed later.
    main.postDelayed({ if (waits.remove(w)) { NatLog.now("nat_auth_ask_fail", "why=$why timeout"); cb(null) } }, WAIT_MS)
  }

  private fun prefs() = Space.appContext()?.getSharedPreferences("efir", Context.MODE_PRIVATE)
}
