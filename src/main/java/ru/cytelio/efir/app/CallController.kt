package ru.cytelio.efir.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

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

    /** Whether calls run natively here; on unless set off. */
    fun nativeMode(ctx: Context): Boolean =
        ctx.getSharedPreferences("efir", Context.MODE_PRIVATE).getBoolean("native_calls", true)

    /** Native calls are 1:1 topics. */
    fun isNativeTopic(topic: String): Boolean = topic.startsWith("usr") || topic.startsWith("p2p")

    fun rememberSpace(ctx: Context, topic: String, space: String?) {
        spaces[topic] = space
    }

    fun spaceOf(topic: String): String? = spaces[topic]

    /** A call push for a native topic: RING when a call now rings here, IGNORE when this topic's call
     *  is already here (the same push again), NOT_NATIVE when it can't run natively (the page takes it). */
    fun onIncomingPush(ctx: Context, topic: String, callId: String, caller: String, audioOnly: Boolean): Push {
        if (call != null) return Push.IGNORE
        val id = callId.toIntOrNull() ?: return Push.NOT_NATIVE
        // No login in the call's space: no link to signal over.
        if (Spaces.forPush(spaceOf(topic)).authToken.isEmpty()) return Push.NOT_NATIVE
        begin(ctx, NativeCall(topic, audioOnly, NativeCall.Phase.INCOMING).also { it.callId = id }, caller)
        return Push.RING
    }

    private fun begin(ctx: Context, c: NativeCall, name: String) {
        call = c
        peerName = name
        c.start(ctx)
    }

    /** The user took the call (screen, notification, system UI, second line): ringing stops, and the
     *  call is accepted now or once the call screen has the microphone ([CallScreenLogic.kick]). */
    fun accept(ctx: Context, topic: String, callId: String, caller: String, audioOnly: Boolean) {
        val c = call?.takeIf { it.topic == topic }
            ?: if (call == null) NativeCall(topic, audioOnly, NativeCall.Phase.INCOMING).also { it.callId = callId.toIntOrNull(); begin(ctx, it, caller) }
            else return
        if (c.phase != NativeCall.Phase.INCOMING) return
        CallForegroundService.stop(ctx)
        IncomingCallActivity.finishIfOpen()
        val mic = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        when (CallScreenLogic.kick(mic, CallActivity.shown)) {
            CallScreenLogic.Kick.START -> acceptNow(ctx)
            CallScreenLogic.Kick.OPEN -> ctx.startActivity(openScreenIntent(ctx))
            CallScreenLogic.Kick.WAIT -> {}
        }
    }

    /** Accepts the ringing call (the microphone is there): audio, the ongoing notification, the screen. */
    fun acceptNow(ctx: Context) {
        val c = call ?: return
        if (c.phase != NativeCall.Phase.INCOMING || c.accepted) return
        c.accept()
        Telecom.active(c.topic)
        CallAudio.start(ctx, !c.audioOnly)
        OngoingCallService.start(ctx, c.audioOnly, nativeCall = true)
        if (!CallActivity.shown) ctx.startActivity(openScreenIntent(ctx))
    }

    fun decline(ctx: Context, topic: String, callId: String) {
        // The server records it and tells the caller's devices (call_declined).
        FcmTokenSync.declineCall(topic, callId)
        call?.takeIf { it.topic == topic }?.hangup("declined")
    }

    /** The page starts a call: one at a time; the same topic again only shows its screen. */
    fun startOutgoing(activity: Activity, topic: String, audioOnly: Boolean, name: String) {
        val cur = call
        if (cur != null) {
            NatLog.now("nat_call_out_busy", "same=${cur.topic == topic}")
            if (cur.topic == topic) activity.startActivity(openScreenIntent(activity))
            return
        }
        begin(activity, NativeCall(topic, audioOnly, NativeCall.Phase.OUTGOING), name)
        Telecom.outgoing(activity, spaceOf(topic), topic, name, !audioOnly, false)
        CallAudio.start(activity, !audioOnly)
        OngoingCallService.start(activity, audioOnly, nativeCall = true)
        activity.startActivity(openScreenIntent(activity))
    }

    fun hangup() {
        call?.hangup("local-hangup")
    }

    /** A `call_cancel` push came: true when the native call took it, so the push side leaves the ringing UI alone. */
    fun remoteCancelled(): Boolean {
        val c = call ?: return false
        // Still ringing here: the caller gave up.
        if (c.phase == NativeCall.Phase.INCOMING && !c.accepted) c.end("push-cancel")
        return true
    }

    /** [c] ended: what ran for it stops. */
    internal fun ended(ctx: Context, c: NativeCall) {
        if (call !== c) return
        call = null
        CallAudio.stop()
        if (!c.incoming || c.accepted) OngoingCallService.stop(ctx)
        if (c.incoming) {
            CallForegroundService.stop(ctx)
            IncomingCallActivity.finishIfOpen()
        }
    }

    /** Takes the call back from local hold. */
    fun resumeLocal() {
        call?.setHeld(false)
    }

    fun openScreenIntent(ctx: Context): Intent =
        Intent(ctx, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
}
