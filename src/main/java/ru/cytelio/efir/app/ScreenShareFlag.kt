package ru.cytelio.efir.app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL

/** Screen-sharing feature flag read from the server's /features endpoint per login, cached per space. */
object ScreenShareFlag {
    /** When set, this value is reported instead of the server flag. */
    @Volatile
    var force: Boolean? = null

    /**
     * Calls [done] with the flag for [space] (or the current space). A fresh cached
     * value is returned at once; otherwise the flag is fetched on a worker thread and
     * delivered on the main thread.
     */
    fun refresh(space: String?, done: (Boolean) -> Unit) {
        // A forced value skips both cache and network and is delivered on the caller's thread.
        force?.let { done(it); return }
        val entity = try { Spaces.byName(space) ?: Spaces.current() } catch (_: Exception) { null }
        when {
            entity == null || entity.login.isEmpty() -> done(false)
            else -> {
                // A hit younger than 5 minutes calls done synchronously on the caller's thread. A
                // miss delivers it later on the main thread.
                cache[entity.space]?.let { (on, ts) ->
                    if (System.currentTimeMillis() - ts < CACHE_TTL_MS) {
                        done(on); return
                    }
                }
                Thread {
                    val body: String? = try {
                        val http = URL(entity.api("/features?login=" + Uri.encode(entity.login)))
                            .openConnection() as HttpURLConnection
                        http.connectTimeout = 7000; http.readTimeout = 7000
                        http.setRequestProperty("User-Agent", ru.cytelio.efir.app.AppUa.value)
                        try {
                            // A non-200 status or any error yields a null body.
                            if (http.responseCode == 200) http.inputStream.use { String(it.readBytes(), Charsets.UTF_8) } else null
                        } finally { http.disconnect() }
                    } catch (e: Exception) { null }
                    val on = ru.cytelio.efir.app.ScreenShareLogic.flagOn(body)
                    Handler(Looper.getMainLooper()).post { deliverFlag(on, entity, done) }
                }.start()
            }
        }
    }

    /** Last fetched flag per space with the time it was fetched. */
    private val cache = HashMap<String, Pair<Boolean, Long>>()
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private const val CACHE_TTL_MS = 5 * 60 * 1000L

    /**
     * Caches a fetched flag and reports it. A null flag (fetch failed) falls back
     * to the last cached value, else to off.
     */
    private fun deliverFlag(on: Boolean?, entry: ru.cytelio.efir.app.Spaces.Entry, done: (Boolean) -> Unit) {
        // A failed fetch leaves the timestamp unchanged, so the next call fetches again.
        if (on != null) cache[entry.space] = on to System.currentTimeMillis()
        // The fallback ignores the TTL: a stale cached value beats defaulting to off.
        val res = on ?: cache[entry.space]?.first ?: false
        ru.cytelio.efir.app.NatLog.log("nat_screen_flag", "space=${entry.space} on=$res got=${on != null}")
        done(res)
    }
}
