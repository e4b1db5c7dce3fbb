package ru.cytelio.efir.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import apicompat.ChannelSetters

/**
 * Message notifications: their channels, rich messages (sender and lines per topic and space,
 * read/mute/reply actions) and the reply outcome shown in them.
 */
object MessageNotifier {
    /** RemoteInput key of the reply action; ReplyReceiver reads the text under it. */
    const val KEY_TEXT_REPLY: String = ReplyReceiver.KEY_REPLY

    /** Channels message notifications are posted on (plain, big groups, muted spaces). */
    private val MSG_CHANNELS = setOf(PushDispatcher.CHANNEL_MSG, "azm_big_groups", "azm_space_muted")
    private const val MAX_LINES = 6

    /** One line of a conversation; a null [sender] is the user's own reply. */
    private class Line(val sender: String?, val text: String, val t: Long)

    /** A rich notification: one topic in one space. */
    private class Conv(val topic: String, val space: String) {
        var title = ""
        var group = false
        var seq = 0
        var label: String? = null
        var channel = PushDispatcher.CHANNEL_MSG
        var quiet = false
        val lines = ArrayList<Line>()
        fun add(l: Line) { lines.add(l); while (lines.size > MAX_LINES) lines.removeAt(0) }
    }

    /** Rich conversations by notification id ([PushDispatcher.notifIdFor] of topic and space). */
    private val convs = HashMap<Int, Conv>()

    /** Creates the message channels. */
    fun ensureChannels(ctx: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(ChannelSetters.updateChannel())
        nm.createNotificationChannel(NotificationChannels.newBigGroupsChannel())
        nm.createNotificationChannel(NotificationChannels.newSpaceMutedChannel())
        nm.createNotificationChannel(NotificationChannels.newUpdateChannel())
        if (NotificationChannels.getSecondLineChannel(nm) == null) {
            val ch = NotificationChannels.newSecondLineChannel()
            NotificationChannels.setSecondLineDescription(ch)
            NotificationChannels.hideBadge(ch)
            nm.createNotificationChannel(ch)
        }
    }

    /** Whether a push carries a rich message that [show] builds. */
    fun isRich(data: Map<String, String>): Boolean =
        !data["sender"].isNullOrBlank() && !data["topic"].isNullOrEmpty()

    /**
     * Adds the message to the lines of its topic and space and shows them as a conversation: the
     * group name (`gname`) or the sender as title, read and mute actions for `seq`, and a reply.
     */
    fun show(ctx: Context, data: Map<String, String>) {
        val topic = data["topic"] ?: return
        val space = data["space"]?.trim()?.lowercase().orEmpty()
        val sender = data["sender"]?.trim().orEmpty()
        val gname = data["gname"]?.trim().orEmpty()
        val muted = data["_muted"] == "1"
        val nid = PushDispatcher.notifIdFor(topic, space)
        val c = synchronized(convs) {
            convs.getOrPut(nid) { Conv(topic, space) }.also { c ->
                c.title = gname.ifEmpty { sender }
                c.group = gname.isNotEmpty()
                c.seq = data["seq"]?.toIntOrNull() ?: c.seq
                c.label = data["_label"]
                c.quiet = data["quiet"] == "1" || muted
                c.channel = if (muted) "azm_space_muted" else if (c.quiet) "azm_big_groups" else PushDispatcher.CHANNEL_MSG
                c.add(Line(sender, data["text"]?.takeIf { it.isNotEmpty() } ?: data["body"] ?: "", System.currentTimeMillis()))
            }
        }
        post(ctx, nid, c, null)
    }

    /**
     * Shows the reply [text] with its outcome in the rich notification of [topic]; false when there
     * is none, so the caller posts its own.
     */
    fun replied(ctx: Context, topic: String, text: String, ok: Boolean, fail: Boolean, space: String?): Boolean {
        val nid = PushDispatcher.notifIdFor(topic, space)
        val c = synchronized(convs) { convs[nid]?.also { it.add(Line(null, text, System.currentTimeMillis())) } } ?: return false
        post(ctx, nid, c, when { ok -> "Ответ отправлен"; fail -> "Ответ не отправлен"; else -> "Ответ отправлен?" }, ok)
        return true
    }

    /** Spaces that hold a rich notification for [topic]. */
    fun spacesOf(topic: String): List<String> = synchronized(convs) { convs.values.filter { it.topic == topic }.map { it.space } }

    /** Forgets the lines of [topic] (in [space], or in every space when null). */
    fun clear(topic: String, space: String?) {
        synchronized(convs) {
            if (space == null) convs.values.removeAll { it.topic == topic }
            else convs.remove(PushDispatcher.notifIdFor(topic, space))
        }
    }

    /** Forgets and cancels every message notification. */
    fun clearAll(ctx: Context) {
        val ids = synchronized(convs) { convs.keys.toList().also { convs.clear() } }
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        ids.forEach { nm.cancel(it) }
        for (n in nm.activeNotifications)
            if (NotificationCompat.getChannelId(n.notification) in MSG_CHANNELS) nm.cancel(n.tag, n.id)
    }

    /**
     * Posts the conversation under [nid]. A reply [outcome] updates it silently; a sent reply
     * goes away by itself after 2.5 s.
     */
    private fun post(ctx: Context, nid: Int, c: Conv, outcome: String?, sent: Boolean = false) {
        ensureChannels(ctx)
        val (lines, title) = synchronized(convs) { c.lines.toList() to c.title }
        val style = NotificationCompat.MessagingStyle(Person.Builder().setName("Вы").build())
            .setConversationTitle(if (c.group) title else null)
            .setGroupConversation(c.group)
        for (l in lines) style.addMessage(l.text, l.t, l.sender?.let { Person.Builder().setName(it).build() })
        val open = Intent(ctx, MainActivity::class.java).apply {
            putExtra("open_topic", c.topic)
            if (c.space.isNotEmpty()) putExtra("open_space", c.space)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val reply = Intent(ctx, ReplyReceiver::class.java).apply {
            action = ReplyReceiver.ACTION_REPLY
            putExtra("topic", c.topic)
            putExtra("notifId", nid)
            if (c.space.isNotEmpty()) putExtra("space", c.space)
        }
        // The reply intent stays mutable so the system can attach the typed text.
        @Suppress("InlinedApi")
        val replyPi = PendingIntent.getBroadcast(ctx, nid, reply, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        val silent = outcome != null || c.quiet
        val b = NotificationCompat.Builder(ctx, c.channel)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(title)
            .setContentText(lines.last().text)
            .setStyle(style)
            .setSubText(listOfNotNull(c.label, outcome).joinToString(" · ").ifEmpty { null })
            .setPriority(if (c.quiet) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
            .setSilent(silent)
            .setOnlyAlertOnce(outcome != null)
            .setAutoCancel(true)
            .setNumber(lines.count { it.sender != null })
            .setContentIntent(PendingIntent.getActivity(ctx, nid, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .addAction(0, "Прочитано", PushActionReceiver.pending(ctx, "read", c.topic, nid, c.seq, c.space))
            .addAction(0, "Без звука", PushActionReceiver.pending(ctx, "mute", c.topic, nid, c.seq, c.space))
            .addAction(NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, "Ответить", replyPi)
                .addRemoteInput(RemoteInput.Builder(KEY_TEXT_REPLY).setLabel("Ответить").build())
                .setAllowGeneratedReplies(true).build())
        if (sent) b.setTimeoutAfter(2500)
        ctx.getSystemService(NotificationManager::class.java)?.notify(nid, b.build())
    }
}
