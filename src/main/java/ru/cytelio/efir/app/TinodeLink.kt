package ru.cytelio.efir.app

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's connection to Tinode: a WebSocket, or long poll when that fails. Answers carry the
 * generation (`gen`) they were made for; a stale one is dropped. `token` is the space's auth token,
 * also used for the TURN list, which is cached in `prefs` under keys ending with `turnSuffix`.
 */
class TinodeLink(
    var token: String,
    val apiBases: List<String>,
    val prefs: SharedPreferences,
    val turnSuffix: String
) {
    enum class State { CONNECTING }

    val main = Handler(Looper.getMainLooper())
    var gen = 0
    var state = State.CONNECTING
    var lpUrl = ""
    var connectStarted = 0L
    private var lastId = 0

    /** A new request id; ids only grow. */
    fun id(): String = (++lastId).toString()

    /** Sends one frame; `cb` gets the code and params of the ctrl reply with the frame's id. */
    fun send(msg: JSONObject, cb: (Int, JSONObject) -> Unit) {
        TODO("[tinode]")
    }

    /** Takes one incoming frame (ctrl, data, pres, info). */
    fun handle(text: String) {
        TODO("[tinode]")
    }

    /** Sends hi and login for generation `g`. */
    fun handshake(g: Int) {
        TODO("[tinode]")
    }

    /** Starts the next long poll of generation `g` on `lpUrl`. */
    fun poll(g: Int) {
        TODO("[tinode]")
    }

    /** Drops the current connection and reconnects. */
    fun fail(why: String) {
        TODO("[tinode]")
    }

    companion object {
        val base: OkHttpClient by lazy(TinodeLinkBaseClient)

        /** Exception class and message, for logs. */
        fun errDesc(e: Throwable): String = e.javaClass.simpleName + ": " + (e.message ?: "")

        @JvmStatic
        fun reconnect(link: TinodeLink) {
            TODO("[tinode]")
        }

        fun connect(link: TinodeLink) {
            TODO("[tinode]")
        }

        /** Asks every base in `apiBases` for the TURN list; `done` gets the first one with a turn URL. */
        fun fetchTurnNow(
            apiBases: List<String>,
            token: String,
            prefs: SharedPreferences,
            done: (JSONArray) -> Unit,
            sfx: String
        ) {
            TODO("[tinode]")
        }

        fun fetchTurnNowFinish(
            finished: Ref.BooleanRef,
            saw401: Ref.BooleanRef,
            t0: Long,
            list: JSONArray,
            host: String
        ) {
            TODO("[tinode]")
        }
    }
}
