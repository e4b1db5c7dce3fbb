package ru.cytelio.efir.app

import android.content.Context

/**
 * Message notifications: their channels, rich messages (sender and lines per topic and space,
 * read/mute/reply actions) and the reply outcome shown in them.
 */
object MessageNotifier {
    /** RemoteInput key of the reply action; ReplyReceiver reads the text under it. */
    const val KEY_TEXT_REPLY: String = ReplyReceiver.KEY_REPLY

    /** Creates the message channels. */
    fun ensureChannels(ctx: Context): Unit = TODO("[push]")

    /** Whether a push carries a rich message that [show] builds. */
    fun isRich(data: Map<String, String>): Boolean = TODO("[push]")

    fun show(ctx: Context, data: Map<String, String>): Unit = TODO("[push]")

    /**
     * Shows the reply [text] with its outcome in the rich notification of [topic]; false when there
     * is none, so the caller posts its own.
     */
    fun replied(ctx: Context, topic: String, text: String, ok: Boolean, fail: Boolean, space: String?): Boolean =
        TODO("[push]")

    /** Spaces that hold a rich notification for [topic]. */
    fun spacesOf(topic: String): List<String> = TODO("[push]")

    /** Forgets the lines of [topic] (in [space], or in every space when null). */
    fun clear(topic: String, space: String?): Unit = TODO("[push]")

    /** Forgets and cancels every message notification. */
    fun clearAll(ctx: Context): Unit = TODO("[push]")
}
