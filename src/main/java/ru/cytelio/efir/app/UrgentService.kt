/*
 * Rings about an urgent item as a foreground service. ring() starts it with ACTION_RING and the
 * item as JSON; onStartCommand then shows the insistent notification, plays an alarm-stream player
 * when the ringer is not in normal mode, takes a wake lock and schedules timeout after RING_MS.
 * quietDown (timeout) and stopAll (explicit stop) share stopSound and removeFg, and both clear cur
 * before stopSelf. stopFor sends ACTION_STOP, which ends the ring only when cur matches space and
 * id, or when id is empty. build() makes the ringing and quiet notifications under the same
 * notifId, so posting a quiet one replaces the ringing one.
 */
package ru.cytelio.efir.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat

/** Звонит о срочном сообщении под foreground-сервисом до [RING_MS], затем оставляет тихое уведомление. */
class UrgentService : Service() {

    /**
     * Looping player created only by alarmFallback; it stays null when the ring relies on the
     * notification sound alone.
     */
    private var player: MediaPlayer? = null
    private var wake: PowerManager.WakeLock? = null
    /**
     * Item currently ringing; null means the service is idle and may stop itself.
     */
    private var cur: UrgentAlert.Item? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Posted on the main looper RING_MS after a ring starts. It reads cur when it fires, so it
     * does nothing if the ring was already cleared; every new ring and every stop removes it
     * first, so at most one is pending.
     */
    private val timeout = Runnable { cur?.let { quietDown(it, "timeout") } }

    private fun acquireWake() {
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // The timed acquire outlasts the ring by 2 s (40 000 + 2 000 = 42 000 ms), so the lock
            // lapses on its own even if stopSound is never reached.
            wake = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "efir:urgent").apply { acquire(RING_MS + 2_000) }
        } catch (_: Exception) {}
    }

    private fun alarmFallback() {
        // Запасной звонок через поток будильника: только при разрешённом обходе «Не беспокоить»
        // и когда звонок телефона не в обычном режиме.
        if (!UrgentAlert.bypassAllowed(this)) return
        val am = getSystemService(AudioManager::class.java) ?: return
        // In normal ringer mode the notification itself is audible, so a second stream would only
        // double the sound.
        if (am.ringerMode == AudioManager.RINGER_MODE_NORMAL) return
        val sound = channelSound()
        if (sound != null) {
            val mp = MediaPlayer()
            try {
                player = mp.apply {
                    setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    // prepare() is synchronous, so a bad data source throws here and ends in the
                    // catch, which releases the player and resets it to null; the player then loops
                    // until stopSound.
                    setDataSource(this@UrgentService, sound); isLooping = true; prepare(); start()
                }
                NatLog.log("urg_alarm_stream", "ringer=${am.ringerMode}")
                return
            } catch (e: Exception) { NatLog.log("urg_alarm_fail", TinodeLink.errDesc(e)); mp.release(); player = null }
        }
    }

    /**
     * On O and later the channel, not the builder, decides the sound, so the urgent channel's
     * sound is read; older releases use UrgentAlert.soundUri. Any failure yields null, which skips
     * the fallback.
     */
    private fun channelSound(): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            try {
                getSystemService(NotificationManager::class.java)
                    ?.let { NotificationChannels.getUrgentChannel(it) }?.sound
            } catch (_: Exception) { null }
        else UrgentAlert.soundUri(this)

    /**
     * Timeout path: ends the ring but, unlike stopAll, keeps the item visible as a quiet line
     * while UrgentAlert still holds it.
     */
    private fun quietDown(item: UrgentAlert.Item, why: String) {
        NatLog.log("urg_ring_end", "id=${item.id} why=$why")
        stopSound(); removeFg()
        // Срочное ещё не снято — оставляем тихую строку.
        if (UrgentAlert.get(this, item.space, item.id) != null) postQuiet(this, item, false)
        cur = null
        stopSelf()
    }

    private fun removeFg() {
        // REMOVE also takes the foreground notification down; quietDown reposts under the same
        // notifId when the item is still pending.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun stopAll(removeNotif: Boolean) {
        // Cancelling the timeout first keeps it from posting a quiet line after an explicit stop;
        // cur is captured before clearing to know which notifId to cancel.
        main.removeCallbacks(timeout)
        stopSound(); val it = cur; removeFg()
        if (removeNotif && it != null) {
            try { getSystemService(NotificationManager::class.java).cancel(it.notifId) } catch (_: Exception) {}
        }
        cur = null; stopSelf()
    }

    private fun stopSelfIfIdle() {
        if (cur == null) stopSelf()
    }

    /**
     * Each step is guarded on its own so a failing stop() still lets release() and the wake-lock
     * release run.
     */
    private fun stopSound() {
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
        try { if (wake?.isHeld == true) wake?.release() } catch (_: Exception) {}; wake = null
    }

    /**
     * The timeout is removed here too, otherwise its runnable could run after the service is
     * destroyed.
     */
    override fun onDestroy() { main.removeCallbacks(timeout); stopSound(); super.onDestroy() }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_RING -> {
                // A missing or unparseable item stops the service only when nothing is ringing, so
                // a bad intent never cuts off a current ring.
                val item = UrgentAlert.Item.fromJson(intent.getStringExtra("item"))
                    ?: run { stopSelfIfIdle(); return START_NOT_STICKY }
                // Прошлое срочное, если это другое, оставляем тихой строкой.
                cur?.let { prev ->
                    if (prev.id != item.id || prev.space != item.space) postQuiet(this, prev, false)
                }
                // Resetting before taking the new item keeps at most one player, one wake lock and
                // one pending timeout.
                main.removeCallbacks(timeout); stopSound(); cur = item
                UrgentAlert.ensureChannels(this)
                val n = build(this, item, ringing = true)
                try {
                    // Q and later start with the service types the manifest declares; earlier
                    // releases call startForeground directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        startForeground(item.notifId, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
                    else startForeground(item.notifId, n)
                } catch (e: Exception) {
                    // Foreground не дали — показываем хотя бы уведомление.
                    NatLog.now("urg_fgs_fail", TinodeLink.errDesc(e))
                    try { getSystemService(NotificationManager::class.java).notify(item.notifId, n) } catch (_: Exception) {}
                }
                // The sound fallback and wake lock start after the notification is up, and the
                // timeout is scheduled last so it measures the whole ring.
                alarmFallback()
                acquireWake()
                main.postDelayed(timeout, RING_MS)
                // The urgent screen is opened directly only while MainActivity reports being in
                // the foreground.
                if (MainActivity.isForeground()) UrgentActivity.open(this, item)
            }
            ACTION_STOP -> {
                val space = intent.getStringExtra("space").orEmpty()
                val id = intent.getStringExtra("id").orEmpty()
                val later = UrgentAlert.Item.fromJson(intent.getStringExtra("quiet"))
                // An empty id stops whatever rings; otherwise space and id must both match, so a
                // stop for another item leaves the current ring alone. The ringing notification is
                // cancelled.
                cur?.let { if (id.isEmpty() || (it.space == space && it.id == id)) stopAll(true) }
                // Posted after the cancel above, so when laterItem shares the notifId this quiet
                // postponed line is what remains.
                later?.let { postQuiet(this, it, later = true) }
                if (cur == null) stopSelf()
            }
        }
        // Not sticky: if the process is killed the ring is not restarted.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_RING = "ru.cytelio.efir.app.URGENT_RING"
        const val ACTION_STOP = "ru.cytelio.efir.app.URGENT_STOP"
        const val RING_MS = 40_000L

        // Кнопка уведомления: действие op уходит в UrgentActionReceiver.
        private fun pi(ctx: Context, item: UrgentAlert.Item, op: String, req: Int): PendingIntent {
            val i = Intent(ctx, UrgentActionReceiver::class.java).setAction("ru.cytelio.efir.app.URGENT_ACT")
                .putExtra("op", op)
                .putExtra("item", item.toJson())
            // Request code notifId * 8 + req keeps each item's intents apart: 0 open, 1 seen, 2
            // later, 3 callback. For notifId 5 that gives 40, 41, 42, 43; FLAG_UPDATE_CURRENT
            // refreshes the extras when a code is reused.
            return PendingIntent.getBroadcast(ctx, item.notifId * 8 + req, i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /** @param ringing true — звонящее уведомление; false — тихое.
         *  @param later true — срочное отложено на 15 минут. */
        fun build(ctx: Context, item: UrgentAlert.Item, ringing: Boolean, later: Boolean = false): Notification {
            val open = PendingIntent.getActivity(ctx, item.notifId * 8,
                UrgentActivity.intent(ctx, item),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val callIntent = UrgentActivity.intent(ctx, item)
                .putExtra("op", "callback")
            val call = PendingIntent.getActivity(ctx, item.notifId * 8 + 3, callIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // The attempt counter shows only for multi-attempt items, e.g. attempt 2 of 3 gives "
            // · 2-й раз из 3".
            val repeat = if (item.attempts > 1) " · ${item.attempt}-й раз из ${item.attempts}" else ""
            // Postponed wins over ringing, then the silent-mode text, then the default waiting
            // text.
            val body = when {
                later -> "Отложено на 15 мин"
                ringing -> "🔴 Срочно$repeat"
                item.quiet -> "🔴 Срочно — без звонка (режим тишины)"
                else -> "🔴 Срочно — ждёт «Увидел»"
            }
            val text = item.text.ifBlank { "Срочное сообщение" }
            val b = NotificationCompat.Builder(ctx, "azm_urgent")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setColor(0xFFE5484D.toInt())
                .setAutoCancel(false)
                .setColorized(ringing && UrgentAlert.fullScreen)
                .setContentTitle("🔴 " + item.title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text).setSummaryText(body))
                .setSubText(item.label.ifEmpty { null })
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(open)
                .addAction(0, "✓ Увидел", pi(ctx, item, "seen", 1))
                .addAction(0, "📞 Перезвонить", call)
            // The snooze button is offered only when the item allows postponing and this
            // notification is not already the postponed one.
            if (item.later && !later) b.addAction(0, "Через 15 мин", pi(ctx, item, "later", 2))
            b.setOngoing(ringing)
            if (ringing) {
                b.setOnlyAlertOnce(false)
                if (UrgentAlert.fullScreen) {
                    b.setFullScreenIntent(open, true)
                }
                @Suppress("DEPRECATION")
                b.setVibrate(UrgentAlert.VIBRO)
                b.setSound(UrgentAlert.soundUri(ctx))
            } else {
                // Silent and alert-once, so replacing the ringing notification with this one makes
                // no new sound.
                b.setSilent(true)
                b.setOnlyAlertOnce(true)
            }
            val n = b.build()
            // FLAG_INSISTENT repeats the sound until the notification is cancelled or replaced; it
            // is set on the built object's flags.
            if (ringing) n.flags = n.flags or Notification.FLAG_INSISTENT
            return n
        }

        /** Показать срочное тихим уведомлением. */
        fun postQuiet(ctx: Context, item: UrgentAlert.Item, later: Boolean) {
            UrgentAlert.ensureChannels(ctx)
            try {
                ctx.getSystemService(NotificationManager::class.java)
                    .notify(item.notifId, build(ctx, item, ringing = false, later = later))
            } catch (e: Exception) {}
        }

        /** Запустить звонок о срочном сообщении. */
        fun ring(ctx: Context, item: UrgentAlert.Item) {
            val intent = Intent(ctx, UrgentService::class.java).setAction(ACTION_RING)
                .putExtra("item", item.toJson())
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    NotificationChannels.startForegroundService(ctx, intent)
                else ctx.startService(intent)
            } catch (e: Exception) {
                NatLog.now("urg_ring_fail", TinodeLink.errDesc(e))
                // Сервис не запустился — показываем звонящее уведомление без него,
                // а через RING_MS заменяем его тихим, если срочное ещё не снято.
                UrgentAlert.ensureChannels(ctx)
                try {
                    ctx.getSystemService(NotificationManager::class.java)
                        .notify(item.notifId, build(ctx, item, ringing = true))
                } catch (e2: Exception) {}
                // With no service there is no timeout runnable, so this main-thread post does the
                // same downgrade after RING_MS.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (UrgentAlert.get(ctx, item.space, item.id) != null) postQuiet(ctx, item, later = false)
                }, RING_MS)
            }
        }

        /** Снять звонок для space/id (пустой id — любой текущий); laterItem — оставить его тихим «отложено». */
        fun stopFor(ctx: Context, space: String, id: String, laterItem: UrgentAlert.Item? = null) {
            try {
                val intent = Intent(ctx, UrgentService::class.java).setAction(ACTION_STOP)
                    .putExtra("space", space).putExtra("id", id)
                laterItem?.let { intent.putExtra("quiet", it.toJson()) }
                // A stop never needs foreground, so plain startService is used. If it throws, the
                // postponed line is still posted directly.
                ctx.startService(intent)
            } catch (e: Exception) {
                if (laterItem != null) postQuiet(ctx, laterItem, later = true)
            }
        }
    }
}
