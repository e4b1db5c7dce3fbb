package ru.cytelio.efir.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import callbacks.ApiCallback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.cytelio.efir.app.PttBgLogic.Phase

/**
 * Background push-to-talk: the saved channel and its session ([PttBgLogic] holds the rules).
 *
 * The page's PTT (web) holds its channel itself and tells us its state; without the page the
 * native session (bg) listens to the channel over [TinodeLink] and takes the floor on the server
 * (`/ptt/take`, `/ptt/release`). Hardware PTT keys go to whichever of the two is on. The saved
 * channel is registered on the server (`/ptt/register`), which wakes us with a `ptt` push when
 * someone talks there. Everything but [onPush] and the requests runs on the main thread.
 */
object PttBg {
    private const val P_CHAN = "ptt_bg_chan"
    private const val P_LIST = "ptt_bg_list"
    /** The wake notification (azm_ptt_wake). */
    const val WAKE_ID = 38775
    /** How often a running session looks whether a call is under way. */
    private const val CALL_CHECK_MS = 1000L
    private const val KNOX_TYPE = "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW"
    private val JSON = "application/json".toMediaType()

    /** The channel of the running session, if any. */
    var chan: PttBgLogic.Chan? = null
        private set
    /** The native session runs. */
    var bgActive = false
        private set
    /** The page's PTT is on. */
    var webOn = false
        private set
    var phase = Phase.CONNECTING
        private set
    /** A call is under way (PAUSED_CALL). */
    var paused = false
        private set
    var talking = false
        private set
    /** Who talks in the channel, and who held the floor when we asked for it. */
    var speaker: String? = null
        private set
    var busyBy: String? = null
        private set
    /** Why the last take failed, when not for a busy floor. */
    var note: String? = null
        private set
    /** Told after every change (the service redraws its notification). */
    var onChange: (() -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    private var app: Context? = null
    private var link: TinodeLink? = null
    private var lastDown = 0L
    /** The PTT key is held down. */
    private var held = false
    private val callCheck = Runnable { checkCall() }

    private val keys = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val ev = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            val knox = if (intent.hasExtra(KNOX_TYPE)) intent.getIntExtra(KNOX_TYPE, 0) else null
            val down = PttBgLogic.hwKey(intent.action, ev?.let { it.action == KeyEvent.ACTION_DOWN }, knox,
                intent.getStringExtra("state")) ?: return
            onKey(down)
        }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("efir", Context.MODE_PRIVATE)

    /** The channel saved for background use, if any. */
    fun saved(ctx: Context): PttBgLogic.Chan? =
        PttBgLogic.Chan.parse(prefs(ctx).getString(P_CHAN, null))

    /** Phase as shown: a call pauses any phase. */
    fun shownPhase(): Phase = if (paused) Phase.PAUSED_CALL else phase

    fun text(): String = PttBgLogic.text(shownPhase(), talking, speaker, busyBy)

    private fun changed() { onChange?.invoke() }

    /** Saves [c] (and the page's channel list, when given) for background use and registers it. */
    fun save(ctx: Context, c: PttBgLogic.Chan, list: JSONArray?) {
        val old = saved(ctx)
        val e = prefs(ctx).edit().putString(P_CHAN, c.toJson().toString())
        if (list != null) e.putString(P_LIST, list.toString())
        e.apply()
        if (old != null && old.key() != c.key()) register(ctx, old, false)
        register(ctx, c, true)
    }

    /** Stops the session and forgets the saved channel. */
    fun disable(ctx: Context, why: String) {
        val c = chan ?: saved(ctx)
        NatLog.log("ptt_off", why)
        prefs(ctx).edit().remove(P_CHAN).remove(P_LIST).apply()
        c?.let { register(ctx, it, false) }
        ctx.getSystemService(NotificationManager::class.java)?.cancel(WAKE_ID)
        if (bgActive || webOn) try {
            ctx.startService(Intent(ctx, PttService::class.java).setAction(PttService.ACTION_STOP))
        } catch (e: Exception) { stop() }
    }

    /** A `ptt` push: someone talks in a channel; ours wakes the service unless it is on already. */
    fun onPush(ctx: Context, data: Map<String, String>) {
        val c = saved(ctx)
        if (c == null || c.topic != data["topic"] || bgActive || webOn) return
        try {
            startFg(ctx, Intent(ctx, PttService::class.java))
        } catch (e: Exception) {
            // The system kept the service from starting: the user starts it from this notification.
            NatLog.now("ptt_wake_fail", TinodeLink.errDesc(e))
            ensureChannels(ctx)
            val name = data["name"]
            val n = NotificationCompat.Builder(ctx, "azm_ptt_wake")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(PttBgLogic.title(c))
                .setContentText((if (name.isNullOrBlank()) "В канале говорят" else "Говорит: $name") + " — нажмите, чтобы слушать")
                .setAutoCancel(true)
                .setContentIntent(fgPending(ctx, Intent(ctx, PttService::class.java)))
                .build()
            ctx.getSystemService(NotificationManager::class.java)?.notify(WAKE_ID, n)
        }
    }

    /** Starts [i] as a foreground service (a plain start before O). */
    fun startFg(ctx: Context, i: Intent) {
        if (Build.VERSION.SDK_INT >= 26) NotificationChannels.startForegroundService(ctx, i) else ctx.startService(i)
    }

    /** A notification's intent that starts [i] as a foreground service. */
    fun fgPending(ctx: Context, i: Intent): PendingIntent =
        if (Build.VERSION.SDK_INT >= 26) NotificationChannels.getForegroundServicePendingIntent(ctx, i)
        else PendingIntent.getService(ctx, 38773, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun ensureChannels(ctx: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (NotificationChannels.getPttChannel(nm) == null) {
            val ch = NotificationChannels.newPttChannel()
            NotificationChannels.setPttDescription(ch)
            NotificationChannels.hideBadge(ch)
            nm.createNotificationChannel(ch)
        }
        if (NotificationChannels.getPttWakeChannel(nm) == null) {
            val ch = NotificationChannels.newPttWakeChannel()
            NotificationChannels.setPttWakeDescription(ch)
            NotificationChannels.enableLights(ch)
            NotificationChannels.setLightColor(ch)
            nm.createNotificationChannel(ch)
        }
    }

    /** The page holds [c]: we show its state and hand it the keys. */
    fun startWeb(ctx: Context, c: PttBgLogic.Chan) {
        begin(ctx, c)
        webOn = true
        phase = Phase.LIVE
        changed()
    }

    /** The native session on [c]. */
    fun startBg(ctx: Context, c: PttBgLogic.Chan) {
        begin(ctx, c)
        bgActive = true
        ctx.getSystemService(NotificationManager::class.java)?.cancel(WAKE_ID)
        join(c, 0)
        changed()
    }

    private fun begin(ctx: Context, c: PttBgLogic.Chan) {
        if (bgActive || webOn) stop()
        app = ctx.applicationContext
        chan = c
        phase = Phase.CONNECTING
        val f = IntentFilter().apply { PttBgLogic.HW_ALL.forEach { addAction(it) } }
        if (Build.VERSION.SDK_INT >= 33) app!!.registerReceiver(keys, f, Context.RECEIVER_EXPORTED)
        else app!!.registerReceiver(keys, f)
        main.post(callCheck)
    }

    /** Ends the session (the floor goes back); the saved channel stays. */
    fun stop() {
        release()
        val c = chan
        if (bgActive && c != null) link?.leave(c.topic)
        if (bgActive || webOn) try { app?.unregisterReceiver(keys) } catch (_: Exception) {}
        main.removeCallbacks(callCheck)
        link = null; chan = null
        bgActive = false; webOn = false; paused = false; held = false
        phase = Phase.CONNECTING; speaker = null; busyBy = null; note = null
    }

    /** The next channel of the page's list: the page switches to it, or the session does. */
    fun next(ctx: Context) {
        val cur = chan ?: saved(ctx)
        val n = PttBgLogic.next(PttBgLogic.Chan.list(prefs(ctx).getString(P_LIST, null)), cur) ?: return
        if (n.key() == cur?.key()) return
        if (webOn) {
            MainActivity.evalJs("window.__efirPttChannel && window.__efirPttChannel(${BridgeGuard.jsLit(n.toJson().toString())})")
            return
        }
        save(ctx, n, null)
        if (bgActive) startBg(ctx, n)
    }

    /** The page's PTT events while it holds the channel. */
    fun webState(talk: Boolean?, who: String?) {
        if (!webOn) return
        if (talk != null) talking = talk
        if (who != null) speaker = who.ifBlank { null }
        changed()
    }

    /** A hardware PTT key went down or up. */
    fun onKey(down: Boolean) {
        val now = SystemClock.elapsedRealtime()
        val bg = !webOn
        val ok = PttBgLogic.hwAllowed(down, null, bg, bgActive, shownPhase() == Phase.LIVE, webOn, talking,
            if (lastDown == 0L) -1L else now - lastDown)
        if (down) lastDown = now
        if (!ok) return
        held = down
        if (!bg) MainActivity.evalJs("window.__efirPttKey && window.__efirPttKey($down)")
        else if (down) take() else release()
    }

    /** Subscribes the session's channel; the retry check of this attempt follows its pause. */
    private fun join(c: PttBgLogic.Chan, attempt: Int) {
        main.postDelayed(MainActivityIntTask(attempt, c), PttBgLogic.backoffMs(attempt))
        val e = Spaces.byOrigin(c.origin)?.takeIf { it.authToken.isNotEmpty() }
        if (e == null) { phase = Phase.NEED_APP; changed(); return }
        val l = TinodeLink.forSpace(app!!, e)
        link = l
        l.subscribe(c.topic) { what, f -> onFrame(c, what, f) }
        TinodeLink.reconnect(l)
        l.ready { ok -> if (!ok && chan == c && bgActive) { phase = Phase.NEED_APP; changed() } }
    }

    /** The retry check of attempt [value] on [chan]: still not live, so join again. */
    @JvmStatic
    fun retryJoin(value: Int, chan: PttBgLogic.Chan) {
        if (chan != this.chan || !bgActive || phase == Phase.LIVE) return
        NatLog.log("ptt_retry", "n=$value")
        join(chan, value + 1)
    }

    private fun onFrame(c: PttBgLogic.Chan, what: String, f: JSONObject) {
        if (c != chan || !bgActive) return
        when (what) {
            "sub" -> phase = if (f.optInt("code") in 200..299) Phase.LIVE else Phase.OFFLINE
            "down" -> {
                phase = Phase.OFFLINE
                talking = false; speaker = null
                main.postDelayed(MainActivityIntTask(0, c), PttBgLogic.backoffMs(0))
            }
            "data" -> when (f.optJSONObject("head")?.optString("ptt")) {
                "talk" -> { speaker = f.getJSONObject("head").optString("name").ifBlank { null }; busyBy = null }
                "idle" -> { speaker = null; busyBy = null }
                else -> return
            }
            else -> return
        }
        changed()
    }

    private fun checkCall() {
        val p = CallController.busy || GroupCall.active
        if (p != paused) {
            paused = p
            if (p) release()
            changed()
        }
        main.postDelayed(callCheck, CALL_CHECK_MS)
    }

    private fun take() {
        val c = chan ?: return
        note = null
        floor(c, "/ptt/take") { code, j ->
            if (c != chan || !bgActive) return@floor
            val busy = j.optBoolean("busy")
            val (ok, msg) = PttBgLogic.takeResult(code, j.optBoolean("ok"), busy,
                j.optString("error").ifEmpty { null }, j.optString("name"))
            talking = ok
            busyBy = if (busy) j.optString("name").ifBlank { null } else null
            note = if (busyBy != null) null else msg
            if (ok) link?.publish(c.topic, "", JSONObject().put("ptt", "talk").put("name", j.optString("name"))) { _, _ -> }
            // The key went up while we asked.
            if (ok && !held) release() else changed()
        }
    }

    private fun release() {
        val c = chan ?: return
        if (!talking || !bgActive) return
        talking = false
        floor(c, "/ptt/release") { _, _ -> }
        link?.publish(c.topic, "", JSONObject().put("ptt", "idle")) { _, _ -> }
        changed()
    }

    /** A floor request for [c] on a worker thread; `cb` gets the code (0: no answer) and body on the main thread. */
    private fun floor(c: PttBgLogic.Chan, path: String, cb: (Int, JSONObject) -> Unit) {
        Thread(SecondLineTask(path, "ptt", JSONObject().put("topic", c.topic), AuthAsk.tokenFor(c.origin), true, c, ApiCallback(cb))).start()
    }

    /** Posts [msg] with [token] to [path] of [chan]'s space (blocking); after a 401, once more with a
     *  fresh token when [ask]. */
    @JvmStatic
    fun postApi(path: String, why: String, msg: JSONObject, token: String, ask: Boolean, chan: PttBgLogic.Chan, cb: ApiCallback) {
        var code = 0
        var body = JSONObject()
        try {
            val req = Request.Builder().url(Spaces.Entry(chan.space, chan.origin, "", token).api(path))
                .post(msg.put("authToken", token).toString().toRequestBody(JSON)).build()
            TinodeLink.base.newCall(req).execute().use { r ->
                code = r.code
                body = try { JSONObject(r.body?.string().orEmpty()) } catch (_: Exception) { JSONObject() }
            }
        } catch (e: Exception) {
            NatLog.log("ptt_api_fail", "$path ${TinodeLink.errDesc(e)}")
        }
        val got = body
        if (code == 401 && ask) AuthAsk.fresh(chan.origin, token, why) { t ->
            if (t == null) cb(code, got) else Thread(SecondLineTask(path, why, msg, t, false, chan, cb)).start()
        } else main.post { cb(code, got) }
    }

    /** Tells the server whether this login listens to [c] in the background; the answer is logged. */
    private fun register(ctx: Context, c: PttBgLogic.Chan, sub: Boolean) {
        val app = ctx.applicationContext
        val body = JSONObject().put("topic", c.topic).put("on", sub).put("authToken", AuthAsk.tokenFor(c.origin)).toString()
        val entry = Spaces.Entry(c.space, c.origin, "", "")
        Thread {
            val r = NativeApi.postJson(app, "/ptt/register", body, entry = entry)
            main.post(PermissionTask(c, sub, r.fields()["state"].toString()))
        }.start()
    }
}
