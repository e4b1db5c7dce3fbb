/*
 * Runs the ringing phase of an incoming call as a foreground service. It shows a full-screen call
 * notification with Decline and Accept actions, plays a ringtone, loops vibration and briefly
 * wakes the screen. onStartCommand reads the intent action and handles stop, decline, silence and
 * photo refresh; any other intent starts a new incoming call. The companion's `last` keeps the
 * current call's caller, topic, id and audio flag, so a photo refresh can rebuild the same
 * notification and the static helpers can do nothing when no call is ringing.
 */
package ru.cytelio.efir.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import audio.RingtoneLooping
import platform.ChannelSetters
import channels.ChannelMigrations

class CallForegroundService : Service() {

    /**
     * These handles are kept between commands so that silence, stop and onDestroy can halt what
     * startRinging began, and loopTick reads ringtone to know what to replay.
     */
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    private var wakelock: PowerManager.WakeLock? = null

    /**
     * Binding is not supported; the service is driven only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Stop tears everything down, and START_NOT_STICKY keeps the system from restarting the
        // service afterwards.
        if (intent?.action == ACTION_STOP) { stopEverything(); return START_NOT_STICKY }
        if (intent?.action == ACTION_DECLINE) {
            val topic = intent.getStringExtra("call_topic") ?: ""
            val callId = intent.getStringExtra("call_id") ?: ""
            // A native topic with native mode on is declined through CallController, and any open
            // IncomingCallActivity is closed; every other call is declined through FcmTokenSync.
            // Missing extras arrive here as empty strings.
            if (CallController.isNativeTopic(topic) && CallController.nativeMode(this)) {
                CallController.decline(this, topic, callId); IncomingCallActivity.finishIfOpen()
            } else FcmTokenSync.declineCall(topic, callId)
            stopEverything(); return START_NOT_STICKY
        }
        // Silence halts sound and vibration but keeps the notification and `last`, so a later
        // photo refresh still works.
        if (intent?.action == ACTION_SILENCE) { stopLoop(); try { ringtone?.stop() } catch (_: Exception) {}; try { vibrator?.cancel() } catch (_: Exception) {}; return START_NOT_STICKY } // гасим звук, оставляя уведомление
        if (intent?.action == ACTION_PHOTO) { // заменить уведомление на версию с аватаром
            // With no ringing call (`last` cleared by stopEverything), the photo request is
            // ignored. Index 3 holds "1" for an audio-only call and "0" otherwise.
            val last = last ?: return START_NOT_STICKY
            try { getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification(last[0], last[1], last[2], last[3] == "1")) } catch (_: Exception) {}
            return START_NOT_STICKY
        }
        val callerName = intent?.getStringExtra("caller") ?: "Входящий звонок"
        val callTopic = intent?.getStringExtra("call_topic") ?: ""
        val callId = intent?.getStringExtra("call_id") ?: ""
        val callAudio = intent?.getBooleanExtra("audio_only", true) ?: true
        // The data is saved before posting so the photo path can rebuild an identical
        // notification; a video call is stored with "0" at index 3.
        last = arrayOf(callerName, callTopic, callId, if (callAudio) "1" else "0")
        startForeground(NOTIF_ID, buildNotification(callerName, callTopic, callId, callAudio))
        // stopRinging runs first so that a repeated incoming command replaces the earlier player,
        // vibration and wake lock instead of stacking them. acquireWake must come after it because
        // stopRinging nulls wakelock.
        stopRinging()
        startRinging()
        acquireWake()
        return START_NOT_STICKY
    }

    private fun acquireWake() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "efir:call")
            wakelock?.acquire(45_000)
        } catch (_: Exception) {}
    }

    private fun buildNotification(callerName: String, callTopic: String, callIdKey: String, audioOnly: Boolean): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The ring channel must exist on API 26+ before a notification can be posted to
        // CHANNEL_RING.
        ensureChannel(nm)

        val fullScreenIntent = Intent(this, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("caller", callerName)
            putExtra("call_topic", callTopic)
            putExtra("call_id", callIdKey)
            putExtra("audio_only", audioOnly)
        }
        // The request codes 0, 1 and 2 differ, so the three PendingIntents do not replace one
        // another. FLAG_UPDATE_CURRENT swaps in the extras of the newest call.
        val fullScreenPi = PendingIntent.getActivity(this, 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val acceptIntent = Intent(this, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("caller", callerName)
            putExtra("call_topic", callTopic)
            putExtra("call_id", callIdKey)
            putExtra("audio_only", audioOnly)
            // This extra is the only difference from the full-screen intent, and it marks the tap
            // as Accept.
            putExtra("auto_accept", true)
        }
        val acceptPi = PendingIntent.getActivity(this, 1, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val declineIntent = Intent(this, CallForegroundService::class.java).apply {
            action = ACTION_DECLINE
            putExtra("call_topic", callTopic)
            putExtra("call_id", callIdKey)
        }
        val declinePi = PendingIntent.getService(this, 2, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(this, CHANNEL_RING)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(callerName)
            .run {
                // Круглое фото собеседника, если оно уже есть для этого звонка
                val pc = CallController.call?.takeIf { it.topic == callTopic }?.peerPhoto
                if (pc != null) {
                    val res = resources
                    val rd = RoundedBitmapDrawableFactory.create(res, pc)
                    rd.isCircular = true
                    // The target is 64 dp in pixels; for example, a density of 2.75 gives 176 px.
                    // The circular drawable leaves the square's corners transparent.
                    val sz = (64 * res.displayMetrics.density).toInt()
                    val scaled = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888)
                    rd.setBounds(0, 0, sz, sz); rd.draw(Canvas(scaled))
                    // Both branches return the builder so the chain can continue.
                    setLargeIcon(scaled); this
                } else this
            }
            .setContentText(if (audioOnly) "Входящий звонок" else "Входящий видеозвонок")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(fullScreenPi, true)
            .setOnlyAlertOnce(true)
            .addAction(0, "Отклонить", declinePi)
            .addAction(0, "Принять", acceptPi)

        return builder.build()
    }

    private fun startRinging() {
        // Звук — из канала уведомлений, иначе рингтон по умолчанию.
        try {
            // On API 26+ the sound comes from the channel that ChannelSetters.findChannel returns.
            // If there is no channel or no sound, the default ringtone is used.
            val uri: Uri = if (Build.VERSION.SDK_INT >= 26) {
                ChannelSetters.findChannel(getSystemService(NotificationManager::class.java))?.sound
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            } else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            val r = RingtoneManager.getRingtone(applicationContext, uri)
            if (r != null) {
                if (Build.VERSION.SDK_INT >= 28) RingtoneLooping.enableLooping(r)  // на API 28+ рингтон зацикливается сам
                r.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                r.play()
            }
            // Any pending tick is cleared before the API<28 branch may post a new one, so only one
            // loop runs at a time.
            ringtone = r; stopLoop()
            if (Build.VERSION.SDK_INT < 28 && ringtone != null) loopHandler.postDelayed(loopTick, 1000)  // API<28: повтор вручную
        } catch (_: Exception) {}
        // Вибрация — циклически по паттерну.
        try {
            vibrator = getSystemService(Vibrator::class.java)
            // The pattern is 0 ms delay, 800 ms on and 800 ms off; repeat index 0 loops it until
            // cancel().
            val pattern = longArrayOf(0, 800, 800)
            if (Build.VERSION.SDK_INT >= 26) vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            else @Suppress("DEPRECATION") vibrator?.vibrate(pattern, 0)
        } catch (_: Exception) {}
    }

    /**
     * The handler runs on the main looper, so ticks run on the same thread as the service
     * callbacks.
     */
    private val loopHandler = Handler(Looper.getMainLooper())
    /**
     * Each second, the tick replays the ringtone if it has finished. It stops rescheduling once
     * ringtone is null.
     */
    private val loopTick = object : Runnable { override fun run() { val r = ringtone ?: return; try { if (!r.isPlaying) r.play() } catch (_: Exception) {}; loopHandler.postDelayed(this, 1000) } }
    private fun stopLoop() { loopHandler.removeCallbacks(loopTick) }

    /**
     * Releases sound, vibration and the wake lock but leaves the notification and `last`, so the
     * service stays in the foreground for a new call.
     */
    private fun stopRinging() {
        stopLoop()
        try { ringtone?.stop() } catch (_: Exception) {}
        ringtone = null
        try { vibrator?.cancel() } catch (_: Exception) {}
        try { if (wakelock?.isHeld == true) wakelock?.release() } catch (_: Exception) {}
        wakelock = null
    }

    private fun stopEverything() {
        // Clearing `last` makes photoArrived and silence do nothing from now on.
        last = null
        stopLoop()
        try { ringtone?.stop() } catch (_: Exception) {}
        try { vibrator?.cancel() } catch (_: Exception) {}
        try { if (wakelock?.isHeld == true) wakelock?.release() } catch (_: Exception) {}
        try { getSystemService(NotificationManager::class.java).cancel(NOTIF_ID) } catch (_: Exception) {}
        // STOP_FOREGROUND_REMOVE drops the notification together with foreground state, and
        // stopSelf then leads to onDestroy.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Repeats the releases in case the service ends without a stop action. The fields and `last`
     * are not cleared here.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopLoop()
        try { ringtone?.stop() } catch (_: Exception) {}
        try { vibrator?.cancel() } catch (_: Exception) {}
        try { if (wakelock?.isHeld == true) wakelock?.release() } catch (_: Exception) {}
    }

    companion object {
        const val ACTION_STOP = "ru.cytelio.efir.app.STOP"
        const val ACTION_DECLINE = "ru.cytelio.efir.app.DECLINE"
                const val ACTION_PHOTO = "ru.cytelio.efir.app.RING_PHOTO"
        const val ACTION_SILENCE = "ru.cytelio.efir.app.RING_SILENCE"
        const val ACTION_INCOMING = "ru.cytelio.efir.app.INCOMING"
        /**
         * The same id is used by startForeground, the photo refresh notify and the cancel in
         * stopEverything, so each one targets one notification.
         */
        const val NOTIF_ID = 42
        const val CHANNEL_CALL = "azm_calls_v2"
        const val CHANNEL_RING = "azm_calls_ring"
        const val CHANNEL_CALL_OLD = "azm_calls"

        /**
         * Holds caller, topic, call id and "1"/"0" for audio-only. It is Volatile so a write in
         * onStartCommand is seen by helper calls made from any thread.
         */
        @Volatile private var last: Array<String>? = null

        /**
         * Runs on every buildNotification. Below API 26 there are no channels. It deletes legacy
         * channels, runs the migrations, then creates the call channel and the ring channel.
         * Creating a channel that already exists does not change its sound or vibration, so those
         * settings take effect only on first creation.
         */
        fun ensureChannel(nm: NotificationManager) {
            if (Build.VERSION.SDK_INT < 26) return
            try { ChannelSetters.deleteLegacy(nm) } catch (_: Exception) {}
            ChannelMigrations.migrate()
            val ch = ChannelSetters.newCallChannel()
            ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            ChannelSetters.applyCallOptions(ch)
            // The pattern is 0 ms delay, then 800 ms on, 800 ms off and 800 ms on.
            ch.setVibrationPattern(longArrayOf(0, 800, 800, 800))
            ChannelSetters.applyChannelOptions(ch)
            nm.createNotificationChannel(ch)
            ChannelMigrations.migrate()
            val src = ChannelSetters.newRingChannel()
            ChannelSetters.applyRingOptions(src)
            ChannelSetters.applyRingBadge(src)
            ChannelSetters.applyChannelOptions(src)
            ChannelSetters.applyRingLockscreen(src)
            nm.createNotificationChannel(src)
        }

        // Фото собеседника пришло — перестроить уведомление с аватаром.
        fun photoArrived(ctx: Context) { if (last == null) return; try { val i = Intent(ctx, CallForegroundService::class.java); i.action = ACTION_PHOTO; ctx.startService(i) } catch (_: Exception) {} }
        // Глушим звук и вибрацию, уведомление остаётся.
        fun silence(ctx: Context) { if (last == null) return; try { val i = Intent(ctx, CallForegroundService::class.java); i.action = ACTION_SILENCE; ctx.startService(i) } catch (_: Exception) {} }

        /**
         * Unlike silence and photoArrived, this does not check `last` and does not catch
         * exceptions, so it also reaches a service whose call has already ended.
         */
        fun stop(ctx: Context) {
            val intent = Intent(ctx, CallForegroundService::class.java).apply { action = ACTION_STOP }
            ctx.startService(intent)
        }
    }
}
