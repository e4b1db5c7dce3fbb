package ru.cytelio.efir.app

import android.app.Activity
import android.content.Context
import android.content.Intent

/** Native 1:1 calls: the one current [NativeCall], its ringing and the decisions on it. */
object CallController {

    /** What a call push leads to. */
    enum class Push { RING, NOT_NATIVE, IGNORE }

    var call: NativeCall? = null
        private set

    /** A native call is under way. */
    val busy: Boolean get() = call != null

    var peerName = ""
        private set

    /** Space of each call topic, as the push or the second line named it (null: the current one). */
    private val spaces = HashMap<String, String?>()

    /** Whether calls run natively here; off unless set. */
    fun nativeMode(ctx: Context): Boolean =
        ctx.getSharedPreferences("efir", Context.MODE_PRIVATE).getBoolean("native_calls", false)

    /** Native calls are 1:1 topics. */
    fun isNativeTopic(topic: String): Boolean = topic.startsWith("usr") || topic.startsWith("p2p")

    fun rememberSpace(ctx: Context, topic: String, space: String?) {
        spaces[topic] = space
    }

    fun spaceOf(topic: String): String? = spaces[topic]

    fun onIncomingPush(ctx: Context, topic: String, callId: String, caller: String, audioOnly: Boolean): Push {
        TODO("[calls]")
    }

    fun accept(ctx: Context, topic: String, callId: String, caller: String, audioOnly: Boolean) {
        TODO("[calls]")
    }

    fun acceptNow(ctx: Context) {
        TODO("[calls]")
    }

    fun decline(ctx: Context, topic: String, callId: String) {
        TODO("[calls]")
    }

    fun startOutgoing(activity: Activity, topic: String, audioOnly: Boolean, name: String) {
        TODO("[calls]")
    }

    fun hangup() {
        TODO("[calls]")
    }

    /** A `call_cancel` push came: true when the native call took it, so the push side leaves the ringing UI alone. */
    fun remoteCancelled(): Boolean {
        call ?: return false
        TODO("[calls]")
    }

    /** Takes the call back from local hold. */
    fun resumeLocal() {
        TODO("[call-extras]")
    }

    fun openScreenIntent(ctx: Context): Intent =
        Intent(ctx, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
}
