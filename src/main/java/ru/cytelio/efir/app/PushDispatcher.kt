/*
 * Turns incoming push payloads (a string map plus a "via" tag) into app actions, picking the
 * branch by the "type" field: update prompts, urgent alerts, push-to-talk, call start, cancel and
 * decline, or else a message notification. Call pushes either go through CallController's native
 * path, posted to the main looper, or reach ring, which starts CallForegroundService and can open
 * IncomingCallActivity. Calls that cannot ring here go to SecondLine. Message notifications share
 * a synchronized history map keyed by notifIdFor(topic, space). That map keeps the latest bodies
 * for an inbox view, and clearForTopic empties it for a topic and cancels the matching
 * notifications.
 */
package ru.cytelio.efir.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import apicompat.ChannelSetters
import channelcompat.ChannelInit

object PushDispatcher {

    /**
     * Channel id for normal message notifications; the update notification posts to it as well.
     */
    const val CHANNEL_MSG: String = "azm_messages"

    // Recent message lines per notification id, shown as an inbox.
    private val history = HashMap<Int, MutableList<String>>()

    /**
     * Does nothing when CallController reports the call as cancelled remotely; otherwise it stops
     * the foreground service first and then closes the incoming-call screen if it is open.
     */
    private fun stopCallUi(context: Context) {
        if (CallController.remoteCancelled()) return
        CallForegroundService.stop(context)
        IncomingCallActivity.finishIfOpen()
    }

    /** ContextTask kind 2: the call UI teardown after `call_cancel`. */
    @JvmStatic
    fun dispatchPending(context: Context) = stopCallUi(context)

    /**
     * Starts CallForegroundService with the INCOMING action and the call extras; it shows the
     * full-screen activity only when showScreen is true and MainActivity is in the foreground.
     * Failures are logged, not thrown.
     */
    fun ring(
        ctx: Context,
        caller: String,
        topic: String,
        callId: String,
        audioOnly: Boolean,
        showScreen: Boolean,
    ) {
        val svc = Intent(ctx, CallForegroundService::class.java).apply {
            action = "ru.cytelio.efir.app.INCOMING"
            putExtra("caller", caller)
            putExtra("call_topic", topic)
            putExtra("call_id", callId)
            putExtra("audio_only", audioOnly)
        }
        try {
            // From Android 8 on, a plain startService from the background is refused, so the
            // foreground-service start goes through NotificationChannels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                NotificationChannels.startForegroundService(ctx, svc)
            else ctx.startService(svc)
        } catch (e: Exception) { NatLog.now("nat_ring_fail", TinodeLink.errDesc(e)) }

        if (showScreen && MainActivity.isForeground()) {
            try {
                ctx.startActivity(Intent(ctx, IncomingCallActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("caller", caller)
                    putExtra("call_topic", topic)
                    putExtra("call_id", callId)
                    putExtra("audio_only", audioOnly)
                })
            } catch (e: Exception) { NatLog.now("nat_incoming_screen_fail", TinodeLink.errDesc(e)) }
        }
    }

    /**
     * Builds and posts one conversation notification; repeated calls for the same topic and space
     * reuse one id, so the notification is updated rather than duplicated.
     */
    private fun showMessage(
        ctx: Context, title: String, body: String, topic: String, quiet: Boolean = false,
        space: String = "", label: String? = null, muted: Boolean = false,
    ) {
        val nm = ctx.getSystemService(NotificationManager::class.java)

        MessageNotifier.ensureChannels(ctx)

        val nid = notifIdFor(topic, space)
        // Keeps at most six bodies per id: a seventh message drops the oldest. A copy is taken
        // inside the lock so the builder reads a stable list.
        val lines = synchronized(history) {
            val l = history.getOrPut(nid) { ArrayList() }
            l.add(body)
            while (l.size > 6) l.removeAt(0)
            l.toList()
        }

        val open = Intent(ctx, MainActivity::class.java).apply {
            if (topic.isNotEmpty()) putExtra("open_topic", topic)
            if (space.isNotEmpty()) putExtra("open_space", space)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Using nid as the request code gives each conversation its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val pi = PendingIntent.getActivity(ctx, nid, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Muted wins over quiet: muted=true picks the muted channel even when quiet is also true,
        // which handle always sets for muted spaces.
        val channel = if (muted) "azm_space_muted" else if (quiet) "azm_big_groups"
                      else CHANNEL_MSG
        val b = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(title)
            .setContentText(lines.last())
            .also { if (label != null) it.setSubText(label) }
            .setPriority(if (quiet) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
            .setSilent(quiet)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setOnlyAlertOnce(false)

        // Only notifications tied to a topic get an inline reply action, since the receiver needs
        // the topic to send to.
        if (topic.isNotEmpty()) {
            // The reply intent must stay mutable so the system can attach the typed text.
            @Suppress("InlinedApi")
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            val replyIntent = Intent(ctx, ReplyReceiver::class.java).apply {
                action = "ru.cytelio.efir.app.REPLY"
                putExtra("topic", topic)
                putExtra("notifId", nid)
                if (space.isNotEmpty()) putExtra("space", space)
            }
            // The request code matches the content intent's, but a broadcast and an activity
            // PendingIntent do not clash.
            val replyPi = PendingIntent.getBroadcast(ctx, nid, replyIntent, flags)
            val input = RemoteInput.Builder(MessageNotifier.KEY_TEXT_REPLY).setLabel("Ответить").build()
            val replyAction = NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_send, "Ответить", replyPi
            ).addRemoteInput(input).setAllowGeneratedReplies(true).build()
            b.addAction(replyAction)
        }
        // Two or more stored lines give an inbox with a count badge, for example 3 lines give
        // setNumber(3); a single line gets expanded big text instead.
        if (lines.size > 1)
            b.setStyle(NotificationCompat.InboxStyle().also { s ->
                s.setBigContentTitle(title); lines.forEach { s.addLine(it) }
            }).setNumber(lines.size)
        else
            b.setStyle(NotificationCompat.BigTextStyle().bigText(lines.last()))

        nm.notify(nid, b.build())
    }

    private fun showUpdateNotification(ctx: Context, body: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Channels exist only on Android 8 and later, so they are created just there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelInit.prepare()
            nm.createNotificationChannel(ChannelSetters.updateChannel())
        }
        val open = Intent(ctx, MainActivity::class.java).apply {
            putExtra("check_update", true)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // The fixed id makes each new update push replace the same notification rather than stack
        // up.
        val pi = PendingIntent.getActivity(ctx, UPDATE_NOTIF_ID, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = NotificationCompat.Builder(ctx, CHANNEL_MSG)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Обновление Эфира")
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
        nm.notify(UPDATE_NOTIF_ID, b.build())
    }

    private const val UPDATE_NOTIF_ID = 775191

    /**
     * Notification ids depend on the space. Without an explicit space, it tries the empty space,
     * every known space and the spaces MessageNotifier recorded for the topic, deduplicated.
     * cancel=false resets the history but leaves shown notifications in place.
     */
    fun clearForTopic(ctx: Context, topic: String, cancel: Boolean = true, space: String? = null) {
        val spaces = if (space != null) listOf(space)
            else (listOf("") + Spaces.all().map { it.space } +
                  MessageNotifier.spacesOf(topic)).distinct()
        // A missing NotificationManager is tolerated; history is still cleared.
        val nm = try { ctx.getSystemService(NotificationManager::class.java) } catch (_: Exception) { null }
        for (sp in spaces) {
            val nid = notifIdFor(topic, sp)
            synchronized(history) { history.remove(nid) }
            if (cancel) try { nm?.cancel(nid) } catch (_: Exception) {}
        }
        // Gets the caller's space as given, which may be null.
        MessageNotifier.clear(topic, space)
    }

    /**
     * The space is trimmed and lowercased, and a blank value becomes null, so " Work " becomes
     * "work". The _label and _muted keys are added only when a space is present.
     */
    fun handle(ctx: Context, data0: Map<String, String>, via: String) {
        val space = data0["space"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val sp = Spaces.byName(space)
        val label = Spaces.sourceLabel(space)
        val data = if (space == null) data0
            else data0.toMutableMap().also { m ->
                if (label != null) m["_label"] = label
                if (sp?.mute == true) m["_muted"] = "1"
            }
        // Each recognised type returns from its branch; a missing or unknown type falls through to
        // the message path below.
        when (data["type"]) {
            "update" -> {
                if (MainActivity.isForeground()) MainActivity.requestUpdateCheck()
                else showUpdateNotification(ctx, data["body"] ?: "Доступна новая версия Эфира — нажмите, чтобы обновить")
                return
            }
            "urgent" -> { UrgentAlert.onPush(ctx, data, space, label, via); return }
            "urgent_cancel" -> { UrgentAlert.onStop(ctx, data, space); return }
            "urgent_stop" -> { UrgentAlert.onStop(ctx, data, space); return }
            "ptt" -> { PttBg.onPush(ctx, data); return }
            "call_cancel" -> {
                val t = data["topic"] ?: ""
                EventLog.log("native_call_cancel", mapOf("topic" to t, "via" to via))
                SecondLine.cancelled(ctx.applicationContext, data["topic"])
                val app = ctx.applicationContext
                // The UI teardown is posted to the main looper because the push may arrive on a
                // background thread.
                Handler(Looper.getMainLooper()).post(ContextTask(app, 2))
                return
            }
            "call" -> {
                val topic = data["topic"] ?: ""
                val callId = data["callId"] ?: ""
                val caller0 = data["caller"] ?: "Входящий звонок"
                // Any value other than "0", including a missing key, means an audio-only call.
                val audioOnly = data["aonly"] != "0"
                EventLog.log("native_fcm_call", mapOf(
                    "cid" to EventLog.cid(topic, callId), "topic" to topic, "via" to via,
                    "audioOnly" to audioOnly,
                    "phase" to if (MainActivity.isForeground()) "foreground" else "background"))
                // With a space label the caller shows as "label · name".
                val caller = if (label != null) "$label · $caller0" else caller0
                CallController.rememberSpace(ctx, topic, space)
                val cc = CallController.call
                // The call is taken here either when it repeats the topic of the current busy call
                // or when no native or web call is running.
                if ((cc != null && CallController.busy && cc.topic == topic) ||
                        (!CallController.busy && !MainActivity.webCallActive)) {
                    // The native decision runs on the main thread. RING goes through Telecom, with
                    // ring (screen allowed) as the callback. NOT_NATIVE rings without a screen
                    // unless the page already shows the call. Any other result does nothing.
                    if (CallController.isNativeTopic(topic) && CallController.nativeMode(ctx)) {
                        val app = ctx.applicationContext
                        Handler(Looper.getMainLooper()).post {
                            when (CallController.onIncomingPush(app, topic, callId, caller, audioOnly)) {
                                CallController.Push.RING -> Telecom.incoming(app, space, topic, caller, !audioOnly) { ring(app, caller, topic, callId, audioOnly, true) }
                                CallController.Push.NOT_NATIVE -> { if (!MainActivity.pageShowsCall(space)) ring(app, caller, topic, callId, audioOnly, false) }
                                else -> {}
                            }
                        }
                        return
                    }
                    // When the web page already shows this space's call, no extra ringing is
                    // started.
                    if (MainActivity.pageShowsCall(space)) return
                    ring(ctx, caller, topic, callId, audioOnly, false); return
                }
                // An active web call in the foreground hub, with no native call, drops the push
                // silently.
                if (MainActivity.isForeground() && MainActivity.webCallActive && Spaces.hub()
                    && !CallController.busy) {
                    return
                }
                SecondLine.show(ctx.applicationContext, caller, topic, callId, audioOnly, space)
                return
            }
            "call_declined" -> {
                // jsLit turns the values into JavaScript literals before they are spliced into the
                // script; a missing space is passed as an empty string.
                MainActivity.evalJs(
                    "window.__efirCallDeclined && window.__efirCallDeclined(" +
                    BridgeGuard.jsLit(data["topic"] ?: "") + "," +
                    BridgeGuard.jsLit(space ?: "") + ")"
                ); return
            }
        }
        // Message notifications appear only while the app is not in the foreground; rich payloads
        // go to MessageNotifier, and others use the plain notification here.
        if (!MainActivity.isForeground()) {
            val rich = MessageNotifier.isRich(data)
            if (rich) {
                MessageNotifier.show(ctx, data)
            } else {
                val title = data["title"] ?: "Примерсофт — Эфир"
                val body = data["body"] ?: "Новое сообщение"
                val topic = data["topic"] ?: ""
                val muted = sp?.mute == true
                // A muted space always counts as quiet, so it gets low priority and no sound.
                val quiet = data["quiet"] == "1" || muted
                showMessage(ctx, title, body, topic, quiet, space ?: "", label, muted)
            }
        }
    }

    /**
     * An empty topic maps to one fixed id. A null, empty or "main" space uses the topic's hash, so
     * "main" and no space share an id; any other space hashes "space/topic".
     */
    fun notifIdFor(topic: String, space: String? = null): Int {
        if (topic.isEmpty()) return 519959
        return if (space.isNullOrEmpty() || space == "main") topic.hashCode()
               else (space + "/" + topic).hashCode()
    }
}
