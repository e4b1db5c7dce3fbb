package ru.cytelio.efir.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Handles the "read" and "mute" actions of a push notification.
 */
class PushActionReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION = "ru.cytelio.efir.app.PUSH_ACT"

        /// An empty [space] is not put into the intent.
        fun pending(ctx: Context, op: String, topic: String, notifId: Int, seq: Int, space: String = ""): PendingIntent {
            // requestcode: stable within the notification and op, different across notifications (do not crush two in one).
            val code = (notifId * 4 + if (op == "read") 1 else 2)
            val i = Intent(ctx, PushActionReceiver::class.java).apply {
                action = PushActionReceiver.ACTION
                putExtra("op", op)
                putExtra("topic", topic)
                putExtra("notifId", notifId)
                putExtra("seq", seq)
                if (space.isNotEmpty()) putExtra("space", space)
            }
            return PendingIntent.getBroadcast(ctx, code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        /** ContextTask kind 0: the action did not reach the server. */
        @JvmStatic
        fun showFailure(ctx: Context) {
            Toast.makeText(ctx, "Не получилось — откройте чат", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        val op = intent.getStringExtra("op")
        val topic = intent.getStringExtra("topic")
        if (op == null || topic == null) return
        val notifId = intent.getIntExtra("notifId", 0)
        val tapSeq = intent.getIntExtra("seq", 0)
        // Pick the workspace the push came from; the space itself is not sent in the body.
        val entry = Spaces.forPush(intent.getStringExtra("space"))
        val tapToken = entry.authToken
        // Nothing is cancelled or cleared for an unknown op or an empty topic.
        if (topic.isEmpty() || op !in setOf("read", "mute")) return
        // Cancel the shade notification.
        try {
            // A failing cancel is ignored so the local clearing below still runs.
            NotificationManagerCompat.from(ctx).cancel(null, notifId)
        } catch (_: Exception) {
        }
        // Placed BEFORE the no-token early-return: the local state for this topic
        // is cleared even if the network POST cannot be made.
        PushDispatcher.clearForTopic(ctx, topic, space = intent.getStringExtra("space") ?: "")
        if (tapToken.isEmpty()) {
            Toast.makeText(ctx, "Не получилось — откройте чат", Toast.LENGTH_SHORT).show()
            return
        }
        // This keeps the broadcast alive while the network call runs on its own thread.
        val sessionPen = goAsync()
        thread {
            var ok = false
            try {
                var body = JSONObject()
                    .put("authToken", tapToken)
                    .put("topic", topic)
                    .put("op", op)
                // Seq is sent only when positive; a missing extra reads as 0 and is left out.
                if (tapSeq > 0) body = body.put("seq", tapSeq)
                val r = NativeApi.postJson(ctx, "/push/act", body.toString(), entry = entry)
                ok = r.ok
                EventLog.logNow("native_push_act", r.fields() + ("op" to op))
            } catch (_: Exception) {
            }
            if (!ok) {
                // An exception leaves ok false, so the user is told. The toast is posted to the
                // main looper because this runs on a worker thread.
                Handler(Looper.getMainLooper()).post(ContextTask(ctx, 0))
            }
            try {
                // This runs after the try block on every path, so the pending broadcast is always
                // finished.
                sessionPen.finish()
            } catch (_: Exception) {
                // Best effort.
            }
        }
    }
}
