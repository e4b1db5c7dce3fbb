package ru.cytelio.efir.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

/** Full-screen incoming call: caller, accept and decline. */
class IncomingCallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shown = this
        val caller = intent.getStringExtra("caller") ?: "Входящий звонок"
        val topic = intent.getStringExtra("call_topic") ?: ""
        val callId = intent.getStringExtra("call_id") ?: ""
        val audioOnly = intent.getBooleanExtra("audio_only", true)
        // "Принять" on the ringing notification.
        if (intent.getBooleanExtra("auto_accept", false)) return accept(topic, callId, caller, audioOnly)
        val px = (112 * resources.displayMetrics.density).toInt()
        fun text(s: String, color: String, sp: Float) = CallActivity.label(this, s, color, sp)
        fun button(icon: Int, what: String, color: String, action: () -> Unit) = CallActivity.round(this, icon, what, Color.parseColor(color), action)
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            listOf(button(R.drawable.ic_call_end, "Отклонить", CallLook.RED) { decline(topic, callId) },
                button(R.drawable.ic_call, "Принять", CallLook.GREEN) { accept(topic, callId, caller, audioOnly) })
                .forEach { addView(it, LinearLayout.LayoutParams(px * 2 / 3, px * 2 / 3).apply { setMargins(px / 3, 0, px / 3, 0) }) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = CallLook.screenBg()
            setPadding(0, px / 2, 0, px / 2)
            addView(ImageView(context).apply { setImageBitmap(CallLook.avatarBitmap(caller, px)) }, LinearLayout.LayoutParams(px, px))
            addView(text(caller, CallLook.TEXT, 26f))
            addView(text(if (audioOnly) "Входящий звонок" else "Входящий видеозвонок", CallLook.TEXT_2, 16f))
            addView(LinearLayout(context), LinearLayout.LayoutParams(-1, 0, 1f))
            addView(bar)
        })
    }

    /** A native call is accepted here; any other goes to the page, as the second line does. */
    private fun accept(topic: String, callId: String, caller: String, audioOnly: Boolean) {
        if (CallController.isNativeTopic(topic) && CallController.nativeMode(this)) {
            CallController.accept(this, topic, callId, caller, audioOnly)
        } else {
            CallForegroundService.stop(this)
            startActivity(Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("call_topic", topic)
                putExtra("call_id", callId)
                putExtra("accepted", true)
                CallController.spaceOf(topic)?.let { putExtra("call_space", it) }
            })
        }
        finish()
    }

    /** Declined as from the ringing notification: the ringing service declines and goes quiet. */
    private fun decline(topic: String, callId: String) {
        startService(Intent(this, CallForegroundService::class.java).setAction(CallForegroundService.ACTION_DECLINE)
            .putExtra("call_topic", topic).putExtra("call_id", callId))
        finish()
    }

    override fun onDestroy() {
        if (shown === this) shown = null
        super.onDestroy()
    }

    companion object {
        private var shown: IncomingCallActivity? = null

        fun finishIfOpen() {
            shown?.finish()
        }
    }
}
