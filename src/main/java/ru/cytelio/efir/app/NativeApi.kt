package ru.cytelio.efir.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/**
 * POST of JSON to the Efir api with:
 *  - tracking of whether the body was fully sent (sent=true => the body was written out),
 *  - resend after 503/504 or when the body was certainly not sent, waiting for
 *    network availability between attempts.
 */
internal object NativeApi {

    const val TAG = "EfirPushAct"

    /**
     * POST to api(path). Opens a new connection per attempt.
     * budgetMs — approximate overall budget including resend waits.
     * entry — [Spaces] entry whose api() builds the URL; null = current space ([Space]).
     */
    fun postJson(ctx: Context, path: String, body: String, budgetMs: Long = 25_000L,
                 entry: Spaces.Entry? = null): Result {
        val t0 = SystemClock.elapsedRealtime()
        var last = Result(code = -1, sent = false, err = "", tries = 0, ms = 0)
        for (attempt in 1..3) {
            val r = once(path, body, attempt, t0, entry)
            last = r
            Log.i(TAG, "POST $path try=$attempt code=${r.code} sent=${r.sent} err=${r.err} ms=${r.ms}")
            // Resend only when the body certainly was not sent, or on 503/504.
            val found = (!r.sent && r.code == -1) || r.code == 503 || r.code == 504
            val left = budgetMs - (SystemClock.elapsedRealtime() - t0)
            // Stops when under 6 s of budget remains. The wait below is capped at left-5000, so
            // each resend keeps about 5 s. With the 25 s default and a 1 s first try, the waits
            // are 2 s, then 5 s.
            if (!found || attempt >= 3 || left < 6_000) return r
            // Wait for the network to come up, then resend.
            waitForNetwork(ctx, minOf(if (attempt == 1) 2_000L else 5_000L, left - 5_000L))
        }
        return last
    }

    private fun once(path: String, body: String, tries: Int, t0: Long,
                     entry: Spaces.Entry? = null): Result {
        var conn: HttpURLConnection? = null
        var sent = false
        return try {
            // A null entry falls back to the current space's URL.
            val api = entry?.api(path) ?: Space.api(path)
            conn = (URL(api).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 7_000
                readTimeout = 10_000
                useCaches = false
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Connection", "close")
            }
            val bytes = body.toByteArray(Charsets.UTF_8)
            // Fixed-length streaming sends Content-Length and does not buffer the whole body.
            conn.setFixedLengthStreamingMode(bytes.size)
            conn.outputStream.use { it.write(bytes); it.flush() }
            // This is set only after use{} has closed the stream. Any failure before here reports
            // sent=false.
            sent = true // body fully written and the stream closed
            val code = conn.responseCode
            try {
                // The response body is drained and discarded; read errors are ignored because the
                // code is already known.
                val s = if (code < 400) conn.inputStream else conn.errorStream
                s?.use { it.readBytes() }
            } catch (_: Exception) {}
            Result(code, true, "", tries, SystemClock.elapsedRealtime() - t0)
        } catch (e: Exception) {
            Log.w(TAG, "POST $path failed (sent=$sent)", e)
            // The error text is capped at 160 characters.
            Result(-1, sent, (e.javaClass.simpleName + ": " + (e.message ?: "")).take(160),
                tries, SystemClock.elapsedRealtime() - t0)
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    internal data class Result(val code: Int, val sent: Boolean, val err: String, val tries: Int, val ms: Long) {
        /** code=-1 with sent=true => no answer, outcome unknown. */
        val unknown: Boolean get() = sent && code == -1
        val ok: Boolean get() = code in 200..299
        fun fields(): Map<String, Any?> = mapOf(
            "ok" to ok,
            "err" to err.ifEmpty { null },
            "n" to tries,
            "ms" to ms,
            // Delivery state: not sent / HTTP code / no answer.
            "state" to (if (unknown) "no_answer" else (if (code > 0) "http_$code" else "not_sent")),
        )
    }

    /** Wait until the active network is validated (checked after the first second), up to maxMs. */
    private fun waitForNetwork(ctx: Context, maxMs: Long) {
        // A nonpositive budget means no wait at all.
        if (maxMs <= 0) return
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val deadline = SystemClock.elapsedRealtime() + maxMs
        while (SystemClock.elapsedRealtime() < deadline) {
            // An interrupt ends the wait early, and the caller then resends at once.
            try { Thread.sleep(300) } catch (_: InterruptedException) { return }
            val spent = maxMs - (deadline - SystemClock.elapsedRealtime())
            // Connectivity is not checked during the first second. So every wait lasts at least
            // about 1.2 s, even on a validated network.
            if (spent < 1_000) continue
            val c = try { cm?.getNetworkCapabilities(cm.activeNetwork) } catch (_: Exception) { null }
            // If the network never validates, the loop runs to the deadline, overshooting it by up
            // to one 300 ms sleep.
            if (c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return
        }
    }
}
