/*
 * Shows one high-priority notification for an incoming call that arrives during another call; its
 * decline action broadcasts to SecondLineReceiver, and its end-and-accept action opens
 * SecondLineActivity. Both actions carry the same extras (caller, call_topic, call_id, audio_only,
 * call_space). A fixed notification id means each new show replaces the previous one. The volatile
 * shownTopic ties the visible notification to a call: show sets it only after notify succeeds,
 * hide clears it, and cancelled compares against it.
 */
package ru.cytelio.efir.app

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Уведомление о втором входящем звонке во время текущего: «Отклонить» и «Завершить и принять».
 */
object SecondLine {
    const val ACT_DECLINE = "ru.cytelio.efir.app.LINE2_DECLINE"
    const val ACT_SWAP = "ru.cytelio.efir.app.LINE2_SWAP"
    const val CHANNEL = "azm_second_line"
    private const val NOTIF_ID = 11537
    /**
     * Null means no notification is recorded as shown.
     */
    @Volatile private var shownTopic: String? = null

    private fun pendingIntentFor(ctx: Context, caller: String, topic: String, cid: String, audio: Boolean, space: String?, action: String, code: Int): PendingIntent {
        val i = Intent(ctx, SecondLineReceiver::class.java).apply {
            this.action = action
            putExtra("caller", caller)
            putExtra("call_topic", topic)
            putExtra("call_id", cid)
            putExtra("audio_only", audio)
            putExtra("call_space", space ?: "")
        }
        // With a fixed request code, FLAG_UPDATE_CURRENT makes the existing pending intent take
        // the newest call's extras.
        return PendingIntent.getBroadcast(ctx, code, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** Скрыть уведомление только если оно показано для этого топика (или топик не задан). */
    fun cancelled(ctx: Context, topic: String?) {
        val shown = shownTopic
        // A null or empty topic always hides. Otherwise it must match: if "a" is shown,
        // cancelled(ctx, "b") leaves it.
        if (shown == null || (!topic.isNullOrEmpty() && topic != shown)) return
        hide(ctx)
    }

    fun hide(ctx: Context) {
        // Cleared before cancelling, so the state resets even if cancel throws.
        shownTopic = null
        try {
            ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_ID)
        } catch (e: Exception) {
        }
    }

    /** notify() может бросить (например, без разрешения на уведомления) — ловим и пишем в лог. */
    @SuppressLint("ObsoleteSdkInt")
    fun show(ctx: Context, caller: String, topic: String, callId: String, audioOnly: Boolean, space: String?) {
        if (topic.isEmpty()) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only once, on API 26+. Later calls reuse the existing channel as
        // it is.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(CHANNEL, "Второй входящий звонок", NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(false)
                setVibrationPattern(longArrayOf(0, 120, 80, 120))
            }
            nm.createNotificationChannel(ch)
        }
        val kind = if (audioOnly) "Аудиозвонок" else "Видеозвонок"
        val b = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Вторая линия · $caller")
            .setContentText("$kind — вы на другом звонке")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setAutoCancel(true)
            .setTimeoutAfter(45_000)
            .addAction(0, "Отклонить", pendingIntentFor(ctx, caller, topic, callId, audioOnly, space, ACT_DECLINE, 23074))
            .addAction(0, "Завершить и принять",
                PendingIntent.getActivity(ctx, 23075, Intent(ctx, SecondLineActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("caller", caller); putExtra("call_topic", topic); putExtra("call_id", callId); putExtra("audio_only", audioOnly)
                    putExtra("call_space", space ?: "")
                }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        val n = b.build()
        try {
            nm.notify(NOTIF_ID, n)
            // Топик показанного уведомления — для cancelled().
            shownTopic = topic
        } catch (e: Exception) {
            NatLog.now("line2_fail", TinodeLink.errDesc(e))
        }
        // Logged whether notify succeeded or failed, along with whether a native call is busy.
        EventLog.log("native_line2", mapOf("topic" to topic, "space" to (space ?: ""), "native" to CallController.busy))
    }
}
