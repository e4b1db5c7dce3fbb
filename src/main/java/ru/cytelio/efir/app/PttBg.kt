package ru.cytelio.efir.app

import android.content.Context
import callbacks.ApiCallback
import org.json.JSONObject

/** Background push-to-talk: the saved channel and its session ([PttBgLogic] holds the rules). */
object PttBg {
    private const val P_CHAN = "ptt_bg_chan"

    /** The channel of the running session, if any. */
    var chan: PttBgLogic.Chan? = null
        private set

    /** The channel saved for background use, if any. */
    fun saved(ctx: Context): PttBgLogic.Chan? =
        PttBgLogic.Chan.parse(ctx.getSharedPreferences("efir", Context.MODE_PRIVATE).getString(P_CHAN, null))

    /** Stops the session and forgets the saved channel. */
    fun disable(ctx: Context, why: String) {
        TODO("[ptt]")
    }

    /** A `ptt` push. */
    fun onPush(ctx: Context, data: Map<String, String>) {
        TODO("[ptt]")
    }

    @JvmStatic
    fun applyChannelValue(value: Int, chan: PttBgLogic.Chan) {
        TODO("[ptt]")
    }

    @JvmStatic
    fun handleChannelMessage(first: String, second: String, msg: JSONObject, text: String, flag: Boolean, chan: PttBgLogic.Chan, cb: ApiCallback) {
        TODO("[ptt]")
    }
}
