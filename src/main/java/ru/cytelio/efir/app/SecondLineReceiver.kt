/*
 * Handles the decline broadcast from the second-line notification. It drops intents without a
 * topic and hides the notification for any action. Only the decline action logs and declines the
 * call.
 */
package ru.cytelio.efir.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Кнопка «Отклонить» уведомления второй линии. */
class SecondLineReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val app = ctx.applicationContext
        val topic = intent.getStringExtra("call_topic") ?: return
        val cid = intent.getStringExtra("call_id") ?: ""
        val caller = intent.getStringExtra("caller") ?: "Эфир"
        val audio = intent.getBooleanExtra("audio_only", true)
        // The sender stores a null space as "", so it is turned back into null here.
        val space = intent.getStringExtra("call_space")?.ifEmpty { null }
        SecondLine.hide(app)
        when (intent.action) {
            SecondLine.ACT_DECLINE -> {
                EventLog.log("native_line2_decline", mapOf("topic" to topic))
                FcmTokenSync.declineCall(topic, cid, space)
            }
        }
    }
}
