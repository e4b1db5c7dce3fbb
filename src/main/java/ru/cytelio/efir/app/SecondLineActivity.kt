package ru.cytelio.efir.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Экран «Завершить и принять» для второго входящего во время звонка: завершает текущий звонок
 * и через паузу принимает новый — нативно или через [MainActivity].
 */
class SecondLineActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = applicationContext
        // Without a topic the activity closes without hanging up anything.
        val topic = intent.getStringExtra("call_topic") ?: run { finish(); return }
        val cid = intent.getStringExtra("call_id") ?: ""
        val caller = intent.getStringExtra("caller") ?: "Эфир"
        // A missing flag defaults to an audio-only call.
        val audio = intent.getBooleanExtra("audio_only", true)
        // SecondLine sends an empty string for a null space; this turns it back into null.
        val space = intent.getStringExtra("call_space")?.ifEmpty { null }

        SecondLine.hide(app)   // убрать уведомление второй линии
        EventLog.log("native_line2_swap", mapOf("topic" to topic, "nativeBusy" to CallController.busy))

        // Гасим текущее…
        if (CallController.busy) CallController.hangup()      // нативный звонок
        // Independent checks, so a native call and a web call are both ended if both are active.
        if (MainActivity.webCallActive) MainActivity.evalJs("window.__efirHangup && window.__efirHangup()") // веб-звонок

        // …и через паузу принимаем новый: нативно или через MainActivity.
        Handler(Looper.getMainLooper()).postDelayed(SecondLineTask(app, topic, space, this, cid, caller, audio), 1700)
    }

    companion object {
        /** SecondLineTask kind 1: accepts the new call once the current one is ended. */
        @JvmStatic
        fun acceptAfterEnd(app: Context, topic: String, space: String?, activity: SecondLineActivity,
                           cid: String, caller: String, audio: Boolean) = with(activity) {
            CallController.rememberSpace(app, topic, space)
            if (CallController.isNativeTopic(topic) && CallController.nativeMode(app)) {
                CallController.accept(this, topic, cid, caller, audio)
            } else {
                startActivity(Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("call_topic", topic)
                    putExtra("call_id", cid)
                    putExtra("accepted", true)
                    if (space != null) putExtra("call_space", space)
                })
            }
            finish()
        }
    }
}
