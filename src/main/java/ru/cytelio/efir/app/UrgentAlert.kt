/*
 * Handles urgent pushes from start to end. A data push is parsed into an Item and dropped if a
 * done mark already exists for its id. Otherwise it is stored as JSON in the "efir_urgent"
 * SharedPreferences, reported to the server through /urgent/got, and passed to UrgentService
 * either to ring or to post a quiet notification. A user's answer goes through ack, which records
 * a later mark or calls finish, then posts /urgent/ack on a background thread. finish removes the
 * stored item, writes a done mark, stops the service and activity, and cancels the notification.
 */
package ru.cytelio.efir.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Срочные сообщения (⚠): приём data-пушей, хранение в SharedPreferences,
 * подтверждение на сервере (got/ack), гашение звонка и канал уведомлений.
 */
object UrgentAlert {
    const val CHANNEL = "azm_urgent"
    const val NOTIF_BASE = 749056
    /**
     * Android vibration pattern in milliseconds: no initial delay, three 300 ms pulses with 120 ms
     * gaps, then a 700 ms pause.
     */
    val VIBRO = longArrayOf(0, 300, 120, 300, 120, 300, 700)

    data class Item(
        val id: String,
        val space: String,
        val topic: String,
        val seq: Int,
        val sender: String,
        val from: String,         // sid отправителя
        val gname: String,        // имя группы (пусто — без группы в заголовке)
        val text: String,
        val attempt: Int,         // номер попытки (try)
        val attempts: Int,        // всего попыток (of)
        val later: Boolean,
        val label: String,
        val a: String = "",       // ключ доступа для got/ack, если нет authToken
        val quiet: Boolean = false, // quiet:1 — тихое уведомление вместо звонка
        val ts: Long = System.currentTimeMillis(),
    ) {
        // Masking the hash to 16 bits keeps the id in NOTIF_BASE..NOTIF_BASE+65535 and
        // non-negative even when hashCode is negative. Because the id depends only on space and
        // id, finish can rebuild it without the stored item.
        val notifId: Int get() = NOTIF_BASE + ("$space/$id".hashCode() and 0xFFFF)
        val title: String get() = if (gname.isNotEmpty()) "$sender · $gname" else sender
        // Writes every field, including ts, so fromJson can rebuild an equal Item.
        fun toJson(): String = JSONObject()
            .put("id", id).put("space", space).put("topic", topic).put("seq", seq)
            .put("sender", sender).put("from", from).put("gname", gname)
            .put("text", text).put("attempt", attempt).put("attempts", attempts)
            .put("later", later).put("label", label).put("a", a).put("quiet", quiet).put("ts", ts)
            .toString()
        companion object {
            // Returns null for null, empty or malformed JSON, or when "id" is absent. Other
            // missing fields fall back to defaults: attempt 1, attempts 4 and ts 0. An item with
            // ts 0 therefore sorts first in active.
            fun fromJson(s: String?): Item? {
                if (s.isNullOrEmpty()) return null
                return try {
                    val o = JSONObject(s)
                    Item(o.getString("id"), o.optString("space"), o.optString("topic"), o.optInt("seq"),
                        o.optString("sender"), o.optString("from"), o.optString("gname"), o.optString("text"),
                        o.optInt("attempt", 1), o.optInt("attempts", 4), o.optBoolean("later", false),
                        o.optString("label"), o.optString("a"), o.optBoolean("quiet", false),
                        o.optLong("ts", 0))
                } catch (_: Exception) { null }
            }
        }
    }

    // Полноэкранный показ включён в сборке.
    val fullScreen: Boolean get() = true

    fun onPush(ctx: Context, d: Map<String, String>, space: String?, label: String?, via: String) {
        val app = ctx.applicationContext
        val it = parse(d, space, label, app)
        if (it == null) {
            NatLog.now("urg_bad_push", "keys=${d.keys.joinToString(",")}")
            return
        }
        // Each retry push (try 2..n) carries the same id. Once a done: mark exists, the push is
        // only logged and never rings again. The mark lives for about 24 hours; one without a space
        // (seen from the web before the item was stored) counts in every space.
        if (isDone(app, it.space, it.id) || isDone(app, "", it.id)) { NatLog.now("urg_push_late", "id=${it.id} try=${it.attempt}"); return }
        NatLog.now("urg_push", "id=${it.id} try=${it.attempt}/${it.attempts} quiet=${it.quiet} via=$via " +
            "fg=${MainActivity.isForeground()} fsi=$fullScreen",
            mapOf("id" to it.id, "try" to it.attempt, "via" to via))
        // The item is saved before ringing so that get, active and onStop can find it while the
        // call is showing.
        save(app, it)
        got(app, it)
        // quiet:1 — тихое уведомление, иначе звонок
        if (it.quiet) UrgentService.postQuiet(app, it, false) else UrgentService.ring(app, it)
    }

    // Отмена срочки пушем. st=failed при сохранённой записи только глушит звонок и экран,
    // не помечая её завершённой.
    fun onStop(ctx: Context, d: Map<String, String>, space: String?) {
        // The id is logged before the empty check, so cancel pushes without an id still leave a
        // trace.
        val id = idOf(d); val app = ctx.applicationContext
        NatLog.now("urg_cancel_push", "id=$id st=${d["st"] ?: ""}")
        if (id.isEmpty()) return
        val st = d["st"] ?: "remote"
        if (st == "failed") {
            // If no record is stored, a failed status falls through to finish. That writes a done
            // mark, and later retries of this id are then dropped.
            val item = get(app, space ?: "", id)
            if (item != null) {
                UrgentService.stopFor(app, space ?: "", id)
                UrgentActivity.closeFor(space ?: "", id)
                return
            }
        }
        finish(app, space ?: "", id, st)
    }

    /**
     * "urg" wins over "id". The value is trimmed, and an empty result means the push is rejected.
     */
    private fun idOf(d: Map<String, String>): String = (d["urg"] ?: d["id"] ?: "").trim()

    /* Item из data-пуша; id берётся из urg (или id). */
    fun parse(d: Map<String, String>, space: String?, label: String?, ctx: Context? = null): Item? {
        val id = idOf(d)
        if (id.isEmpty()) return null
        // Falls back to the part of "title" after the first "—" (for example, "A — B" gives "B"),
        // then to a fixed label. The result is capped at 80 characters.
        val sender = (d["sender"]?.takeIf { it.isNotBlank() }
            ?: d["title"]?.substringAfter("—", "")?.trim()?.takeIf { it.isNotBlank() }
            ?: "Срочное сообщение").take(80)
        // An empty "text" falls back to "body". The text is capped at 1000 characters.
        val text = (d["text"]?.takeIf { it.isNotEmpty() } ?: d["body"] ?: "").take(1000)
        return Item(
            id = id, space = space ?: "", topic = d["topic"] ?: "", seq = d["seq"]?.toIntOrNull() ?: 0,
            sender = sender, from = d["from"] ?: d["sid"] ?: "",
            gname = (d["gname"] ?: "").take(80), text = text,
            attempt = d["try"]?.toIntOrNull() ?: 1, attempts = d["of"]?.toIntOrNull() ?: 4,
            later = !(ctx != null && laterUsed(ctx, space ?: "", id)), label = label ?: "", a = d["a"] ?: "",
            quiet = d["quiet"] == "1",
        )
    }

    // Сообщает серверу о доставке срочки (в фоновом потоке).
    private fun got(ctx: Context, it: Item) {
        // With neither an auth token nor an access key "a", nothing is sent. Failures on the
        // background thread are ignored and not retried.
        val tk = Spaces.forPush(it.space.takeIf { it.isNotEmpty() })
        if (tk.authToken.isEmpty() && it.a.isEmpty()) return
        thread {
            try {
                val r = NativeApi.postJson(ctx, "/urgent/got",
                    authBody(tk, it).put("id", it.id).toString(), 12000, tk)
                NatLog.log("urg_got", "id=${it.id} ${r.fields()["state"]}")
            } catch (_: Exception) {}
        }
    }

    fun ack(ctx: Context, it: Item, op: String, src: String = "btn", done: ((Boolean) -> Unit)? = null) {
        val app = ctx.applicationContext
        // The local effect comes before the network call, so the ring stops even if the server
        // cannot be reached. A later answer stores a timestamped mark instead of finishing, so the
        // item stays stored.
        if (op == "later") {
            prefs(app).edit().putLong("later:${it.space}/${it.id}", System.currentTimeMillis()).apply()
            UrgentService.stopFor(app, it.space, it.id, it)
            UrgentActivity.closeFor(it.space, it.id)
        } else finish(app, it.space, it.id, op)
        val tk = Spaces.forPush(it.space.takeIf { it.isNotEmpty() })
        thread {
            var ok = false
            try {
                // The server only ever sees op "later" or "seen". The via field is "callback" when
                // op is "callback", otherwise it is src. A 409 also counts as success.
                val b = authBody(tk, it).put("id", it.id).put(
                    "op", if (op == "later") "later" else "seen",
                ).put("via", if (op == "callback") "callback" else src)
                val r = NativeApi.postJson(app, "/urgent/ack", b.toString(), entry = tk)
                ok = r.ok || r.code == 409  // 409 — уже закрыто
                EventLog.logNow("native_urgent_ack", r.fields() + ("op" to op) + ("via" to src))
            } catch (_: Exception) {
            }
            // The toast is posted to the main looper because this runs on a worker thread. The
            // done callback is invoked on the worker thread.
            if (!ok && op != "later") Handler(Looper.getMainLooper()).post(ContextTask(app, 1))
            done?.invoke(ok)
        }
    }

    /** ContextTask kind 1: «Увидел» did not reach the server. */
    @JvmStatic
    fun showAckFailed(app: Context) {
        Toast.makeText(app, "Не удалось отправить «Увидел» — откройте чат", Toast.LENGTH_LONG).show()
    }

    /**
     * Each field is added only when it is non-empty, so a body may carry a token, an access key,
     * or both.
     */
    private fun authBody(tk: Spaces.Entry, it: Item): JSONObject =
        JSONObject().apply {
            if (tk.authToken.isNotEmpty()) put("token", tk.authToken)
            if (it.a.isNotEmpty()) put("a", it.a)
            if (it.topic.isNotEmpty()) put("topic", it.topic)
        }

    // ── погашение срочки ──────────────────────────────────────────────────
    fun finish(ctx: Context, space: String, id: String, why: String) {
        // The item is read before forget removes it, because its notifId is needed below. When no
        // item is stored, an Item with the same space and id yields the same notifId. The why
        // value is only logged.
        val it = get(ctx, space, id)
        forget(ctx, space, id)
        UrgentService.stopFor(ctx, space, id)
        UrgentActivity.closeFor(space, id)
        val nid = it?.notifId ?: Item(id, space, "", 0, "", "", "", "", 1, 4, false, "").notifId
        try { (ctx.getSystemService(NotificationManager::class.java)).cancel(nid) } catch (_: Exception) {}
        NatLog.log("urg_finish", "id=$id why=$why")
    }

    // «Увидел» из веба: гасим все активные срочки с этим id (в этом пространстве, если оно задано).
    fun seenFromWeb(ctx: Context, space: String?, id: String) {
        if (id.isEmpty()) return
        val app = ctx.applicationContext
        val sp = space ?: ""
        // An empty space matches items in every space. With no hits, finish still runs, and with
        // an empty space this writes "done:/id". onPush checks that mark for every space, so a
        // late push with this id is dropped.
        val hits = active(app).filter { it.id == id && (sp.isEmpty() || it.space == sp) }
        if (hits.isEmpty()) {
            finish(app, sp, id, "web")
            return
        }
        for (h in hits) finish(app, h.space, h.id, "web")
    }

    // ── store (SharedPrefs, TTL 24ч) ──────────────────────────────────────
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("efir_urgent", Context.MODE_PRIVATE)
    /**
     * active finds stored items by the "u:" prefix, so done: and later: marks must not start with
     * it.
     */
    private fun key(space: String, id: String) = "u:$space/$id"
    fun save(ctx: Context, it: Item) = prefs(ctx).edit().putString(key(it.space, it.id), it.toJson()).apply()
    fun get(ctx: Context, space: String, id: String): Item? = Item.fromJson(prefs(ctx).getString(key(space, id), null))
    fun forget(ctx: Context, space: String, id: String) {
        // The item is removed and its done mark is written in one edit.
        prefs(ctx).edit().remove(key(space, id)).putLong("done:$space/$id", System.currentTimeMillis()).apply()
        // lazy GC: отметки done:/later: старше суток удаляются.
        val p = prefs(ctx); val now = System.currentTimeMillis()
        var gc = p.edit(); var had = 0
        for ((k, v) in p.all) {
            // Only done: and later: values of type Long older than 86,400,000 ms are removed.
            // Stored u: items are never expired here.
            if ((k.startsWith("done:") || k.startsWith("later:")) && v is Long && now - v > 86_400_000L) { gc.remove(k); had++ }
        }
        if (had > 0) gc.apply()
    }
    /**
     * Only the key's presence is checked, not its age. Marks are cleaned up only during a later
     * forget, so one can outlast 24 hours.
     */
    fun isDone(ctx: Context, space: String, id: String) = prefs(ctx).contains("done:$space/$id")
    fun laterUsed(ctx: Context, space: String, id: String) = prefs(ctx).contains("later:$space/$id")

    /**
     * Entries that are not strings or fail to parse are skipped. The result is ordered oldest
     * first by ts.
     */
    fun active(ctx: Context): List<Item> =
        prefs(ctx).all.filter { it.key.startsWith("u:") }.values
            .mapNotNull { Item.fromJson(it as? String) }
            .sortedBy { it.ts }

    // ── канал ─────────────────────────────────────────────────────────────
    fun bypassAllowed(ctx: Context): Boolean {
        // Before API 26 there are no channels, so this reports false. A missing channel also gives
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            ctx.getSystemService(NotificationManager::class.java)
                .getNotificationChannel(CHANNEL)?.canBypassDnd() == true
        } catch (_: Exception) { false }
    }
    // Канал создаётся только если его ещё нет.
    fun ensureChannels(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left unchanged, so edits to the settings below reach only
        // installs that do not yet have the channel.
        if (nm.getNotificationChannel(CHANNEL) != null) return
        val ch = NotificationChannel(CHANNEL, "Срочное сообщение", NotificationManager.IMPORTANCE_MAX).apply {
            description = "Звонок по срочному сообщению. Пробивает «не беспокоить» и шторку (если разрешено системой). Длительность звонка — в настройках апки"
            setSound(soundUri(ctx), AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            enableVibration(true); vibrationPattern = VIBRO; enableLights(true); lightColor = 0xFFFF5252.toInt()
            // Whether the bypass actually holds is read back through canBypassDnd in
            // bypassAllowed.
            setBypassDnd(true)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        nm.createNotificationChannel(ch)
    }

    /** URI звука срочки из res/raw. */
    fun soundUri(ctx: Context): Uri =
        Uri.parse("android.resource://${ctx.packageName}/${R.raw.urgent}")

    // ── статус для подсказки в настройках (без сообщений) ──
    fun status(ctx: Context): String {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // ch is null below API 26 or when no NotificationManager is available.
        val ch = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) nm.getNotificationChannel(CHANNEL) else null
        // Фактически доступен full-screen: на 34+ спрашиваем систему
        val fsi = when {
            !fullScreen -> false
            // On API 34 and higher the system is asked. If that call throws, full screen is
            // assumed to be allowed.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && nm != null ->
                try { nm.canUseFullScreenIntent() } catch (_: Exception) { true }
            else -> true
        }
        return JSONObject()
            .put("fsi", fsi)
            .put("fsiBuild", fullScreen)                   // FSI включён в сборке
            .put("bypass", bypassAllowed(ctx))
            // Канал не выключен пользователем + не запрещены сами уведомления.
            .put("channel", ch == null || ch.importance != NotificationManager.IMPORTANCE_NONE)
            .put("notif", !(nm != null && !nm.areNotificationsEnabled()))
            .toString()
    }
}
