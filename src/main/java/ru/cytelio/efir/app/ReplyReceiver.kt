package ru.cytelio.efir.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Quick-reply receiver: called when the user sends a direct reply from the
 * notification shade (RemoteInput). Posts the text to the chat API and reports
 * the outcome in a notification.
 */
class ReplyReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val remoteInput = RemoteInput.getResultsFromIntent(intent)
        val text = remoteInput?.getCharSequence(KEY_REPLY)?.toString()?.trim()
        val topic = intent.getStringExtra("topic") ?: ""
        val notifId = intent.getIntExtra("notifId", 0)
        // Space the push came from; the reply is sent through that space.
        val pushSpace = intent.getStringExtra("space")
        Log.i("EfirPushAct", "reply: topic=${topic.isNotEmpty()} text=${text?.length ?: -1}")
        // Without a topic there is no chat to send to or report on, so the broadcast ends at once
        // without a notification.
        if (topic.isEmpty()) return
        if (text.isNullOrEmpty()) {
            Log.w("EfirPushAct", "reply: empty RemoteInput result")
            // Tell the user nothing was sent instead of pretending it was.
            val pending = goAsync()
            thread {
                EventLog.logNow("native_push_reply", mapOf("ok" to false, "state" to "empty"))
                show(ctx, topic, notifId, "", Outcome.EMPTY, pushSpace)
                try { pending.finish() } catch (_: Exception) {}
            }
            return
        }
        val entry = Spaces.forPush(pushSpace)
        val authToken = entry.authToken

        // Keep the broadcast alive while the reply is sent in the background.
        val pending = goAsync()
        thread {
            try {
                try {
                    // This check runs inside the async block so the failure is still reported and
                    // finish() still runs.
                    if (authToken.isEmpty()) {
                        Log.w("EfirPushAct", "reply: no authToken in prefs")
                        EventLog.logNow("native_push_reply", mapOf("ok" to false, "state" to "no_auth"))
                        show(ctx, topic, notifId, text, Outcome.NO_AUTH, pushSpace)
                        return@thread
                    }
                    val body = JSONObject().apply {
                        put("authToken", authToken)
                        put("topic", topic)
                        put("text", text)
                    }.toString()
                    val r = NativeApi.postJson(ctx, "/push/reply", body, entry = entry)
                    // Order matters: r.ok and r.unknown are checked before any status code. Only
                    // code -1 counts as a network failure; any other non-OK code is a server
                    // error.
                    val outcome = when {
                        r.ok -> Outcome.OK
                        r.unknown -> Outcome.UNKNOWN
                        r.code == 401 || r.code == 403 -> Outcome.AUTH
                        r.code == -1 -> Outcome.NET
                        else -> Outcome.SERVER
                    }
                    EventLog.logNow("native_push_reply", r.fields())
                    show(ctx, topic, notifId, text, outcome, pushSpace)
                    if (outcome != Outcome.OK) {
                        // An unknown outcome is already explained in the notification; no toast for it.
                        if (outcome != Outcome.UNKNOWN) toast(ctx, "Ответ не отправлен — откройте чат")
                        return@thread
                    }
                } catch (e: Exception) {
                    Log.e("EfirPushAct", "reply: crash", e)
                    show(ctx, topic, notifId, text, Outcome.NET, pushSpace)
                    return@thread
                }
                // The server accepted the reply: dismiss the whole chat notification.
                try { PushDispatcher.clearForTopic(ctx, topic, false, pushSpace.orEmpty()) } catch (_: Exception) {}
            } finally { try { pending.finish() } catch (_: Exception) {} }
        }
    }

    /** Result of sending a reply. UNKNOWN: the server's answer never arrived, so delivery is uncertain. */
    enum class Outcome { OK, UNKNOWN, NO_AUTH, AUTH, NET, SERVER, EMPTY }

    /** Shows a short toast on the main thread. */
    fun toast(ctx: Context, msg: String) {
        // Toast needs a Looper thread and the worker thread has none, so it is posted to the main
        // looper.
        try { Handler(Looper.getMainLooper()).post({ Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }) } catch (_: Exception) {}
    }

    /** Notification line for the reply text and its outcome. */
    private fun lineFor(body: String, outcome: Outcome) = when (outcome) {
        Outcome.OK -> body
        Outcome.UNKNOWN -> "$body — ответ сервера не получен, проверьте чат"
        Outcome.NO_AUTH -> "⚠ Не отправлено — откройте Эфир и войдите: $body"
        Outcome.AUTH -> "⚠ Не отправлено — вход устарел, откройте Эфир: $body"
        Outcome.NET -> "⚠ Не отправлено — нет связи с сервером: $body"
        Outcome.SERVER -> "⚠ Не отправлено — ошибка сервера: $body"
        Outcome.EMPTY -> "⚠ Пустой ответ — не отправлено"
    }

    /**
     * Reports the outcome of a reply, either through [MessageNotifier] or in a
     * notification of its own under the same id.
     */
    fun show(ctx: Context, topic: String, notifId: Int, body: String, outcome: Outcome, pushSpace: String? = null) {
        val ok = outcome == Outcome.OK
        // UNKNOWN is neither ok nor fail, so it gets the third, questioning title.
        val fail = outcome != Outcome.OK && outcome != Outcome.UNKNOWN
        val text = lineFor(body, outcome)
        try {
            // Nothing more to show when MessageNotifier has taken the reply.
            if (MessageNotifier.replied(ctx, topic, text, ok, fail, pushSpace)) return
            // The "azm_messages" channel must exist before notify(), or the notification is
            // dropped on Android 8 and later.
            MessageNotifier.ensureChannels(ctx)
            val b = NotificationCompat.Builder(ctx, "azm_messages").apply {
                setSmallIcon(android.R.drawable.sym_action_chat)
                setContentTitle(when { ok -> "Ответ отправлен"; fail -> "Ответ не отправлен"; else -> "Ответ отправлен?" })
                setContentText("Вы: $text")
                setStyle(NotificationCompat.BigTextStyle().bigText("Вы: $text"))
                // A status update for the user's own reply should not sound or vibrate again.
                setSilent(true)
                setOnlyAlertOnce(true)
                setAutoCancel(true)
                // A tap opens the chat the reply was sent to.
                val open = Intent(ctx, MainActivity::class.java).apply {
                    putExtra("open_topic", topic)
                    pushSpace?.takeIf { it.isNotEmpty() }?.let { putExtra("open_space", it) }
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                // Using notifId as the request code keeps one PendingIntent per notification.
                // FLAG_UPDATE_CURRENT replaces the extras of an earlier one, and FLAG_IMMUTABLE is
                // required on Android 12 and later.
                setContentIntent(PendingIntent.getActivity(ctx, notifId, open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                // A successful confirmation goes away by itself after 2.5 s.
                if (ok) setTimeoutAfter(2500)
            }
            // Posting under the same notifId replaces the notification the reply was typed in,
            // which ends its RemoteInput progress state.
            ctx.getSystemService(NotificationManager::class.java)
                ?.notify(notifId, b.build())
        } catch (e: Exception) {
            Log.w("EfirPushAct", "reply: notify failed", e)
            // The reply went through: at least clear the notification it was typed in.
            if (ok) try { NotificationManagerCompat.from(ctx).cancel(notifId) } catch (_: Exception) {}
        }
    }

    companion object {
        const val ACTION_REPLY = "ru.cytelio.efir.app.REPLY"
        /**
         * Must match the RemoteInput key used when the reply action is built, or text is always
         * null and EMPTY is reported.
         */
        const val KEY_REPLY = "azm_reply_text"
    }
}
