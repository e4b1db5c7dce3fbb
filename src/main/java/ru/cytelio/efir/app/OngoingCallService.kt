/*
 * Runs the ongoing-call foreground service and its notification. Callers use the companion's
 * start, projection, refresh and stop, which send intents that onStartCommand dispatches by
 * action. Notification buttons come back into the service for native calls, or go to MainActivity
 * with a hangup_call extra. The default path builds the notification, tries startForeground with
 * smaller and smaller sets of foreground service types, reports through a one-shot callback
 * whether media projection was included, and takes a partial wake lock. Companion fields hold the
 * running flag, the screen request, the last call parameters and the start time, so static callers
 * can reissue or rebuild the notification without the service instance.
 */
package ru.cytelio.efir.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat

/**
 * Apart from the wake lock, all state lives in the companion object, where static callers and the
 * service both read and write it.
 */
class OngoingCallService : Service() {
    private var wakelock: PowerManager.WakeLock? = null

    private fun acquireWake() {
        // A repeated start, for example one reissued by projection(), keeps the lock it already
        // holds instead of creating a second one.
        if (wakelock?.isHeld == true) return
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "efir:ongoing-call")
            // The timeout is 4 * 60 * 60 * 1000 = 14,400,000 ms, or four hours, so the lock ends
            // by itself even if the service is never stopped. Any exception is swallowed, and the
            // service then runs without a lock.
            wakelock?.acquire(4 * 60 * 60 * 1000L)
        } catch (_: Exception) {
        }
    }

    private fun buildNotification(audioOnly: Boolean, nativeCall: Boolean): Notification =
        build(this, audioOnly, nativeCall)

    private fun granted(perm: String): Boolean =
        androidx.core.content.ContextCompat.checkSelfPermission(this, perm) == android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * Clears running first, so refresh() stops rebuilding and the next start resets since.
     */
    private fun stopEverything() {
        running = false
        try {
            if (wakelock?.isHeld == true) wakelock?.release()
        } catch (_: Exception) {
        }
        wakelock = null
        // STOP_FOREGROUND_REMOVE also takes the notification down.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // Also covers the case where the service is destroyed without ACTION_STOP, so refresh()
        // becomes a no-op.
        running = false
        try {
            if (wakelock?.isHeld == true) wakelock?.release()
        } catch (_: Exception) {
        }
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // Every action branch returns early, so only ACTION_START, an unknown action or a null
        // intent reaches the foreground path below.
        when (intent?.action) {
            ACTION_HANGUP -> {
                // Hang up through MainActivity, then drop the foreground service.
                val it = Intent(this, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("hangup_call", true)
                }
                // The activity does the actual hangup; the service stops right after launching it
                // and does not wait for the result.
                startActivity(it)
                stopEverything()
                return START_NOT_STICKY
            }
            ACTION_STOP -> {
                stopEverything()
                // Clearing screenWanted keeps a later start from asking for the media projection
                // type. deliverProjection(false) fails any projection callback still pending.
                screenWanted = false
                deliverProjection(false)
                return START_NOT_STICKY
            }
            ACTION_RESUME_NATIVE -> {
                // Tap on "Return": take the native call back from local hold.
                NatLog.now("nat_resume_tap", "notif")
                Telecom.resume()
                CallController.resumeLocal()
                return START_NOT_STICKY
            }
            ACTION_HANGUP_NATIVE -> {
                // Tap on "End" during a native call: end the call via CallController, or leave the
                // group call, whose notification is a native call's too.
                NatLog.now("nat_hangup_notif", "")
                if (GroupCall.active) GroupCall.leave() else CallController.hangup()
                return START_NOT_STICKY
            }
            else -> {}
        }
        // Default (ACTION_START or no action): start the FGS / update the params.
        val audioOnly = intent?.getBooleanExtra("audio_only", true) ?: true
        val nativeCall = intent?.getBooleanExtra("native", false) ?: false
        // Stored so that projection() and refresh() can replay the same parameters.
        lastAudioOnly = audioOnly
        lastNative = nativeCall
        // The call's time counts from the service's start; a restart while it runs keeps it.
        if (!running) since = System.currentTimeMillis()
        val notification = buildNotification(audioOnly, nativeCall)
        // Example: on a video call with RECORD_AUDIO and CAMERA granted and screen sharing wanted,
        // the set is MEDIA_PLAYBACK | MICROPHONE | CAMERA | MEDIA_PROJECTION.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Media playback is always requested; microphone/camera only with a permission grant
            var types =
                if (granted(android.Manifest.permission.RECORD_AUDIO)) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                } else {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                }
            if (!audioOnly && granted(android.Manifest.permission.CAMERA)) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            if (nativeCall && Telecom.routing) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            }
            if (screenWanted) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            }
            // Try the full set first, then without media projection, then also without phone call,
            // and finally media playback alone.
            val attempts = listOf(
                types,
                types and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION.inv(),
                types and (ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL).inv(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            ).distinct()
            // -1 means that no attempt succeeded; every mask in attempts includes MEDIA_PLAYBACK,
            // so no real type is -1.
            var startedType = -1
            for (type in attempts) {
                try {
                    startForeground(NOTIF_ID, notification, type)
                } catch (e: Exception) {
                    // Only failures that include media projection are logged.
                    if ((type and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION) != 0) {
                        NatLog.now("nat_screen_fgs_fail", TinodeLink.errDesc(e))
                    }
                    continue
                }
                startedType = type
                break
            }
            // This path leaves running unchanged and takes no wake lock.
            if (startedType == -1) {
                // No type combination worked: call startForeground once without a type,
                // report the projection as failed and stop the service.
                NatLog.now("nat_fgs_all_types_fail", "")
                try {
                    startForeground(NOTIF_ID, notification)
                } catch (_: Exception) {
                }
                deliverProjection(false)
                try {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                } catch (_: Exception) {
                }
                stopSelf()
                return START_NOT_STICKY
            }
            // Does the started type include media projection?
            deliverProjection((startedType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION) != 0)
        } else {
            // Before API 29 there are no foreground service types.
            startForeground(NOTIF_ID, notification)
            // With no service types, projection is always reported as granted.
            deliverProjection(true)
        }
        // The wake lock and running are set only after the foreground start succeeds.
        acquireWake()
        running = true
        // START_NOT_STICKY: a killed service is not recreated, so a new start() or projection() is
        // needed.
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_HANGUP = "ru.cytelio.efir.app.CALL_HANGUP"
        const val ACTION_HANGUP_NATIVE = "ru.cytelio.efir.app.CALL_HANGUP_NATIVE"
        const val ACTION_RESUME_NATIVE = "ru.cytelio.efir.app.CALL_RESUME_NATIVE"
        const val ACTION_START = "ru.cytelio.efir.app.CALL_START"
        const val ACTION_STOP = "ru.cytelio.efir.app.CALL_STOP"
        const val CHANNEL_ONGOING = "azm_ongoing_call_v2"
        const val CHANNEL_ONGOING_OLD = "azm_ongoing_call"
        /**
         * startForeground and refresh() both use this id, so refresh() replaces the foreground
         * notification in place.
         */
        const val NOTIF_ID = 43

        /**
         * True only between a successful foreground start and a stop or destroy. It gates
         * refresh(), the restart in projection() and the reset of since.
         */
        @Volatile
        private var running = false

        /**
         * Set by projection() and read by onStartCommand to add the media projection type;
         * ACTION_STOP clears it.
         */
        @Volatile
        private var screenWanted = false

        /**
         * Last parameters passed to onStartCommand, replayed by projection() and refresh().
         */
        private var lastAudioOnly = true

        private var lastNative = false

        /** When the running service started: the chronometer's base in every rebuild. */
        @Volatile
        private var since = 0L

        /**
         * Called on every start and refresh, so the legacy channel is deleted and the current one
         * is created each time; creating an existing channel id is permitted.
         */
        private fun build(ctx: Context, audioOnly: Boolean, nativeCall: Boolean): Notification {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Remove the legacy channel, then create the current one.
                try { nm.deleteNotificationChannel(CHANNEL_ONGOING_OLD) } catch (_: Exception) {}
                val ongoingChannel =
                    NotificationChannel(
                        CHANNEL_ONGOING,
                        "Идёт звонок",
                        NotificationManager.IMPORTANCE_LOW
                    )
                ongoingChannel.setShowBadge(false)
                ongoingChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                ongoingChannel.setSound(null, null)
                nm.createNotificationChannel(ongoingChannel)
            }
            // Request codes 10–13 keep the PendingIntents apart. With FLAG_UPDATE_CURRENT, two
            // MainActivity intents that differ only in extras would otherwise match and overwrite
            // each other.
            val contentPi =
                PendingIntent.getActivity(
                    ctx,
                    10,
                    // During a native call a tap returns to the call screen.
                    (if (nativeCall) CallController.openScreenIntent(ctx)
                    else Intent(ctx, MainActivity::class.java)),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
                )
            // During a native call the hangup action goes through this service to CallController.hangup();
            // otherwise MainActivity handles the hangup.
            val hangupPi: PendingIntent = if (nativeCall) {
                val it = Intent(ctx, OngoingCallService::class.java).apply { action = ACTION_HANGUP_NATIVE }
                PendingIntent.getService(ctx, 12, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            } else {
                val it = Intent(ctx, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("hangup_call", true)
                }
                PendingIntent.getActivity(ctx, 11, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }
            // For native calls on local hold, say so in the title and add an action that resumes the call.
            val callIfNative = if (nativeCall) CallController.call else null
            // A missing CallController.call counts as not on hold.
            val onLocalHold = nativeCall && callIfNative?.held == true
            // Always built, but attached only while on local hold.
            val resumePi: PendingIntent = run {
                val it = Intent(ctx, OngoingCallService::class.java).apply { action = ACTION_RESUME_NATIVE }
                PendingIntent.getService(ctx, 13, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }
            val title = when {
                onLocalHold -> "Звонок на удержании"
                audioOnly -> "Идёт звонок"
                else -> "Идёт видеозвонок"
            }
            val text = if (nativeCall) {
                val grp = GroupCall
                // For a group call the group title is shown; otherwise the peer name, and a blank
                // peer name falls back to "Эфир".
                val groupTitle = if (grp.active) grp.title else CallController.peerName.ifBlank { "Эфир" }
                "$groupTitle · нажмите, чтобы вернуться"
            } else {
                "Эфир"
            }
            return NotificationCompat.Builder(ctx, CHANNEL_ONGOING)
                .setSmallIcon(android.R.drawable.sym_call_outgoing)
                .setContentTitle(title)
                .setContentText(text)
                .setUsesChronometer(true)
                .setWhen(since)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(contentPi)
                .apply {
                    // While on local hold, "Return" comes before "End".
                    if (onLocalHold) {
                        addAction(0, "Вернуться", resumePi)
                    }
                    addAction(0, "Завершить", hangupPi)
                }
                .build()
        }

        /**
         * Exceptions are swallowed, so the caller is never told that the start failed.
         */
        fun start(ctx: Context, audioOnly: Boolean, nativeCall: Boolean = false) {
            try {
                val it = Intent(ctx, OngoingCallService::class.java).apply {
                    action = ACTION_START
                    putExtra("audio_only", audioOnly)
                    putExtra("native", nativeCall)
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    ctx.startForegroundService(it)
                } else {
                    ctx.startService(it)
                }
            } catch (_: Exception) {
            }
        }

        // Screen projection and FGS type.
        private var projectionCb: ((Boolean) -> Unit)? = null

        private fun deliverProjection(ok: Boolean) {
            // One-shot: the callback is taken and cleared before it is posted, so later calls do
            // nothing until projection() sets a new one. The result always arrives on the main
            // thread.
            val cb = projectionCb ?: return
            projectionCb = null
            Handler(Looper.getMainLooper()).post { cb(ok) }
        }

        /**
         * Returns early only when the state is unchanged and no callback is wanted. On Q and
         * later, a new done replaces any pending callback without calling it. The service restarts
         * with the last parameters if it is running or if the screen is being turned on. Example:
         * on = false with the service not running gives done(false). Before Q, done(true) is
         * posted and the service is left alone.
         */
        fun projection(ctx: Context, on: Boolean, done: ((Boolean) -> Unit)?) {
            if (screenWanted == on && done == null) {
                return
            }
            screenWanted = on
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                projectionCb = done
                if (running || on) {
                    try {
                        val it =
                            Intent(ctx, OngoingCallService::class.java).apply {
                                action = ACTION_START
                                putExtra("audio_only", lastAudioOnly)
                                putExtra("native", lastNative)
                            }
                        ctx.startForegroundService(it)
                    } catch (e: Exception) {
                        NatLog.now("nat_screen_fgs_fail", "start " + TinodeLink.errDesc(e))
                        deliverProjection(false)
                    }
                } else {
                    deliverProjection(false)
                }
            } else {
                if (done != null) {
                    Handler(Looper.getMainLooper()).post { done(true) }
                }
            }
        }

        // Rebuild our own ongoing-call notification in place (FGS id=43) so its
        // title/buttons reflect the current state
        fun refresh(ctx: Context) {
            // Only native-call notifications are rebuilt, since only they depend on the hold state
            // and the peer or group name; nativeCall is passed as true.
            if (!running || !lastNative) return
            try {
                ctx.getSystemService(NotificationManager::class.java)
                    .notify(NOTIF_ID, build(ctx, lastAudioOnly, true))
            } catch (_: Exception) {
            }
        }

        fun stop(ctx: Context) {
            try {
                val it = Intent(ctx, OngoingCallService::class.java).apply { action = ACTION_STOP }
                // Uses startService because the ACTION_STOP path never calls startForeground.
                ctx.startService(it)
            } catch (_: Exception) {
            }
        }
    }
}
