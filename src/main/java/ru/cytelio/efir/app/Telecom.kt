/*
 * Routes the app's calls through the platform Telecom framework by way of one self-managed phone
 * account, and falls back to the app's own ringing and audio whenever that path is off or fails.
 * outgoing() and incoming() store a pending Req and hand it to TelecomManager. The
 * ConnectionService then calls create(), which matches the Req by topic and direction and turns it
 * into the single EfirConnection kept in conn. System callbacks on that connection (answer,
 * reject, disconnect, hold, mute, show-UI) are forwarded to CallController or GroupCall. App-side
 * events come back through active() and ended(), and can arrive before create(), in which case
 * they are parked on the Req. Timers on the main-looper handler drop requests or ring the old way
 * when the system stalls, and per-space flags plus a per-build failure counter in
 * SharedPreferences decide whether Telecom is used.
 */
package ru.cytelio.efir.app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.OutcomeReceiver
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Bridges app calls to the platform Telecom framework through one
 * self-managed PhoneAccount ("Эфир"). Gated per space by a server flag,
 * a debug override and a per-build failure counter.
 */
object Telecom {
    private const val ACCOUNT_ID = "efir"
    private const val SCHEME = "efir"
    /**
     * These keys travel in the request extras and are read back in create() to match the pending
     * Req; only the topic key is visible outside this object.
     */
    const val EXTRA_TOPIC = "ru.cytelio.efir.app.CS_TOPIC"
    private const val EXTRA_NAME = "ru.cytelio.efir.app.CS_NAME"
    private const val EXTRA_VIDEO = "ru.cytelio.efir.app.CS_VIDEO"
    private const val EXTRA_GROUP = "ru.cytelio.efir.app.CS_GROUP"
    /**
     * Keys in the "efir" SharedPreferences file: packed flags, last fetch time, debug override,
     * failure counter, version code marked broken, and the last registered call-log setting.
     */
    private const val P_FF = "cs_ff"
    private const val P_FF_AT = "cs_ff_at"
    private const val P_FORCE = "cs_force"
    private const val P_FAILS = "cs_fails"
    private const val P_BROKEN = "cs_broken_vc"
    private const val P_LOG_REG = "cs_log_reg"
    /**
     * How long an incoming connection waits for onShowUi before ringing the old way, and how long
     * any request waits for create() before being dropped.
     */
    private const val SHOW_UI_TIMEOUT_MS = 1500L
    private const val CREATE_TIMEOUT_MS = 2500L

    /**
     * Every timer here (create deadline, show-UI, hold watch) is posted on this handler, so
     * keeping the posted Runnable is enough to cancel it with removeCallbacks.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Set to the application context by outgoing() and incoming() before anything is handed to the
     * system; until then ctx() falls back to Space.appContext() and countFail/create skip their
     * pref writes.
     */
    private var app: Context? = null

    /**
     * One call handed to TelecomManager but possibly not yet turned into a connection. ring is the
     * old-path ringer; it is nulled whenever ringing is no longer wanted, and ringOnce clears it
     * before running it, so it fires at most once.
     */
    class Req(
        val incoming: Boolean,
        val topic: String,
        val name: String,
        val video: Boolean,
        val group: Boolean,
        var ring: (() -> Unit)?,
    ) {
        /**
         * wantActive records an active() that came before create(), so create() activates the
         * connection right after setDialing. created blocks the create-deadline drop. endCause
         * records an ended() that came before create(); create() then ends the new connection at
         * once, and drop() uses it to choose telecomGone over ownAudio.
         */
        var wantActive = false
        var created = false
        var endCause: CsLogic.End? = null
    }

    /**
     * At most one request and one connection exist at a time: outgoing() and incoming() refuse
     * while either req or conn is set.
     */
    private var req: Req? = null
    /**
     * reqTimer is the create deadline of the pending request; uiTimer is the show-UI deadline of
     * an incoming connection that is ringing.
     */
    private var reqTimer: Runnable? = null
    private var uiTimer: Runnable? = null

    /**
     * Written only by create() and cleared by ended() or by create() itself when the call already
     * ended; callbacks compare against it by identity to ignore stale connections.
     */
    var conn: EfirConnection? = null
        private set

    /**
     * Invoked after a call ends and after hold or mute changes, so a listener can refresh its view
     * of the call.
     */
    var onChange: (() -> Unit)? = null

    /** True while a system connection exists or is being requested. */
    val routing: Boolean get() = conn != null || req != null

    /**
     * The debug override wins when it is "on" or "off"; any other value falls through to the
     * stored flags. A null or empty space means the current one. Example: override "" and stored
     * "a=10" give true for space "a" and false for an unlisted space.
     */
    private fun flagOn(ctx: Context, space: String?): Boolean {
        val force = prefs(ctx).getString(P_FORCE, "")
        if (force == "on") return true
        if (force == "off") return false
        val s = (space ?: "").ifEmpty { Spaces.current().space }
        return ffMap(ctx)[s]?.first == true
    }

    /** Parsed cache: space -> (telecom flag, log flag). Stored as
     *  "space=11;space2=10" in one SharedPreferences key. */
    internal fun ffMap(ctx: Context): Map<String, Pair<Boolean, Boolean>> {
        // Parses the packed string. Example: "a=11;b=10" gives a to (true, true) and b to (true,
        // false). A part without '=' yields an empty space and is skipped, values shorter than two
        // characters are skipped, any character other than '1' counts as off, and a repeated space
        // keeps its last entry.
        val raw = prefs(ctx).getString(P_FF, "") ?: ""
        val out = HashMap<String, Pair<Boolean, Boolean>>()
        for (p in raw.split(';')) {
            val s = p.substringBefore('=', "")
            val v = p.substringAfter('=', "")
            if (s.isNotEmpty() && v.length >= 2) {
                out[s] = (v[0] == '1') to (v[1] == '1')
            }
        }
        return out
    }

    /** Fetches the per-space flags at most every five minutes (unless
     *  forced), stores them and registers the account if any is on. */
    fun refreshFlags(ctx: Context, force: Boolean = false) {
        // Below API 26 nothing is fetched, and register() likewise refuses there, so older devices
        // never use this path.
        if (Build.VERSION.SDK_INT < 26) return
        val a = ctx.applicationContext
        val p = prefs(a)
        // 300_000 ms is five minutes. The timestamp is written before the fetch thread starts, so
        // a failed fetch still waits out the interval and a second caller within the window
        // returns early.
        if (!force && System.currentTimeMillis() - p.getLong(P_FF_AT, 0L) < 300_000L) return
        p.edit().putLong(P_FF_AT, System.currentTimeMillis()).apply()
        thread(name = "efir-cs-ff") {
            // The current space goes first and distinctBy keeps the first entry per space; spaces
            // without a login are not queried.
            val spaces = (listOf(Spaces.current()) + Spaces.all())
                .filter { it.login.isNotEmpty() }.distinctBy { it.space }
            // Starting from the stored map means a space whose fetch fails, or that is no longer
            // listed, keeps its previous flags instead of losing them.
            val old = ffMap(a)
            val now = HashMap(old)
            for (s in spaces) {
                // A network error, a non-200 response or a thrown exception all yield a null body,
                // which parseFlags turns into a skipped space.
                val body = try {
                    val url = s.api("/features?login=" + Uri.encode(s.login))
                    with(URL(url).openConnection() as HttpURLConnection) {
                        connectTimeout = 7000; readTimeout = 7000
                        setRequestProperty("User-Agent", AppUa.value)
                        try {
                            if (responseCode == 200) String(inputStream.use { it.readBytes() }, Charsets.UTF_8) else null
                        } finally { disconnect() }
                    }
                } catch (_: Exception) { null }
                val f = CsLogic.parseFlags(body) ?: continue
                now[s.space] = f
            }
            // Repacks into the format ffMap() reads, e.g. a to (true, false) becomes "a=10"; entry
            // order follows the HashMap and is not fixed.
            val packed = now.entries.joinToString(";") {
                "${it.key}=${if (it.value.first) 1 else 0}${if (it.value.second) 1 else 0}"
            }
            p.edit().putString(P_FF, packed).apply()
            // Log only real changes.
            if (now != old) NatLog.log("nat_cs_flags", packed)
            // Registration runs on the main thread and only when some space has the telecom flag
            // on; turning all flags off does not unregister the account here.
            main.post {
                if (now.values.any { it.first }) register(a)
            }
        }
    }

    /**
     * The decision itself is delegated to CsLogic.use with the SDK level, the space's flag and the
     * broken mark of this build.
     */
    fun enabledFor(ctx: Context, space: String?): Boolean =
        CsLogic.use(Build.VERSION.SDK_INT, flagOn(ctx, space), broken(ctx))

    /** A build that failed too often is marked broken and stops using Telecom. */
    private fun broken(ctx: Context): Boolean =
        prefs(ctx).getLong(P_BROKEN, -1L) == vc(ctx)

    /**
     * Only drop() with fail = true calls this, which happens on a create timeout with no recorded
     * end. When CsLogic.brokenAfter says the count is enough, this build is marked broken and the
     * counter restarts from zero; a successful create() and debugForce() also reset it.
     */
    private fun countFail(ctx: Context) {
        val n = prefs(ctx).getInt(P_FAILS, 0) + 1
        prefs(ctx).edit().putInt(P_FAILS, n).apply()
        if (CsLogic.brokenAfter(n)) {
            prefs(ctx).edit().putLong(P_BROKEN, vc(ctx)).putInt(P_FAILS, 0).apply()
            NatLog.now("nat_cs_broken", "fails=$n")
        }
    }

    /**
     * longVersionCode exists from API 28; older devices use the int versionCode. Any failure
     * yields 0.
     */
    private fun vc(ctx: Context): Long = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    } catch (_: Exception) { 0L }

    /**
     * Besides setting the override, clears the broken mark and the failure counter, so a build
     * that gave up on Telecom can be tried again.
     */
    fun debugForce(ctx: Context, v: String) {
        prefs(ctx).edit().putString(P_FORCE, v).remove(P_BROKEN).putInt(P_FAILS, 0).apply()
        NatLog.log("nat_cs_force", v)
    }

    /** Starts a test call, logs the routing state and ends it after [holdMs]. */
    fun debugSelfTest(ctx: Context, incoming: Boolean, holdMs: Long = 6000L) {
        val a = ctx.applicationContext
        main.post {
            val t = "usrSELFTEST"
            val ok = if (incoming) {
                // Qualified with the object name because the Boolean parameter called incoming
                // hides the function here.
                Telecom.incoming(a, null, t, "Проверка Эфира", false) { Log.i("EfirCS", "selftest: ring()") }
            } else {
                outgoing(a, null, t, "Проверка Эфира", false, false)
            }
            Log.i("EfirCS", "selftest incoming=$incoming started=$ok")
            main.postDelayed({
                Log.i("EfirCS", "selftest state=${conn?.state} routes=${routes()?.joinToString { it.key }} cur=${currentKey()}")
                if (!incoming) active(t)
            }, 1500L)
            main.postDelayed({
                Log.i("EfirCS", "selftest state2=${conn?.state} routes=${routes()?.joinToString { it.key }} cur=${currentKey()}")
                ended(t, CsLogic.End.LOCAL)
                Log.i("EfirCS", "selftest done conn=$conn req=${req != null}")
            }, holdMs)
        }
    }

    val held: Boolean get() = conn?.state == Connection.STATE_HOLDING

    /**
     * key is the form select() accepts: "E:" plus an endpoint identifier, "B:" plus a Bluetooth
     * address, or a CallAudio.Kind name.
     */
    data class TRoute(val key: String, val title: String, val kind: CallAudio.Kind)

    /** Stable identity of the active route, not its shown title: two
     *  headsets can both be titled "Bluetooth". API 34 uses endpoint
     *  identifiers, API 28+ the Bluetooth device address. */
    @Suppress("DEPRECATION")
    fun currentKey(): String? {
        val c = conn ?: return null
        /**
         * When the system reports endpoints, only the current endpoint is used; if none is current
         * the result is null and callAudioState is not consulted.
         */
        if (Build.VERSION.SDK_INT >= 34 && c.endpoints.isNotEmpty()) {
            return c.endpoint?.let { "E:${it.identifier}" }
        }
        val st = c.callAudioState ?: return null
        if (st.route == CallAudioState.ROUTE_BLUETOOTH && Build.VERSION.SDK_INT >= 28) {
            st.activeBluetoothDevice?.let { return "B:${it.address}" }
        }
        // Plain routes, and the BT route below API 28 where no device object
        // exists: the route name is its identity.
        return CsLogic.kindOfRoute(st.route).name
    }

    /** Every route the OS can switch to. Null when no call is live. */
    @Suppress("DEPRECATION")
    fun routes(): List<TRoute>? {
        val ec = conn
        // On API 34 with endpoints present, each endpoint becomes one route; a Bluetooth endpoint
        // shows its own name, blank names become "Bluetooth", and sortedBy is stable, so two
        // headsets keep the system's order.
        if (Build.VERSION.SDK_INT >= 34 && ec != null && ec.endpoints.isNotEmpty()) {
            return ec.endpoints.map { ep ->
                val kind = kindOfEndpoint(ep.endpointType)
                val title = if (kind == CallAudio.Kind.BLUETOOTH)
                    ep.endpointName.toString().ifBlank { "Bluetooth" }
                else titleOf(kind)
                TRoute("E:${ep.identifier}", title, kind)
            }.sortedBy { order(it.kind) }
        }
        // Null when there is no connection or it has no audio state yet; this list keeps the order
        // CsLogic.routeKinds returns and is not sorted.
        val cs = ec?.callAudioState ?: return null
        val out = ArrayList<TRoute>()
        for (kind in CsLogic.routeKinds(cs.supportedRouteMask)) {
            // When Bluetooth is supported but the system lists no devices, control falls through
            // to one generic BLUETOOTH entry.
            if (kind == CallAudio.Kind.BLUETOOTH && Build.VERSION.SDK_INT >= 28) {
                val btDevices = cs.supportedBluetoothDevices
                // One entry per paired device when the system lists them.
                if (btDevices.isNotEmpty()) {
                    for (d in btDevices) {
                        out.add(TRoute("B:${d.address}", btName(d), kind))
                    }
                    continue
                }
            }
            out.add(TRoute(kind.name, titleOf(kind), kind))
        }
        return out
    }

    /**
     * Sort rank for endpoint routes: Bluetooth first, then wired, earpiece, speaker.
     */
    internal fun order(k: CallAudio.Kind): Int = when (k) {
        CallAudio.Kind.BLUETOOTH -> 0
        CallAudio.Kind.WIRED -> 1
        CallAudio.Kind.EARPIECE -> 2
        CallAudio.Kind.SPEAKER -> 3
    }

    private fun titleOf(k: CallAudio.Kind): String = when (k) {
        CallAudio.Kind.BLUETOOTH -> "Bluetooth"
        CallAudio.Kind.WIRED -> "Наушники"
        CallAudio.Kind.EARPIECE -> "Телефон"
        CallAudio.Kind.SPEAKER -> "Динамик"
    }

    /** Needs BLUETOOTH_CONNECT, hence the guard that always falls back. */
    @SuppressLint("MissingPermission")
    private fun btName(d: BluetoothDevice): String = try {
        d.name?.takeIf { it.isNotBlank() } ?: "Bluetooth"
    } catch (_: Exception) { "Bluetooth" }

    /**
     * Every other endpoint type, earpiece included, maps to EARPIECE.
     */
    private fun kindOfEndpoint(type: Int): CallAudio.Kind = when (type) {
        CallEndpoint.TYPE_BLUETOOTH -> CallAudio.Kind.BLUETOOTH
        CallEndpoint.TYPE_WIRED_HEADSET -> CallAudio.Kind.WIRED
        CallEndpoint.TYPE_SPEAKER -> CallAudio.Kind.SPEAKER
        else -> CallAudio.Kind.EARPIECE
    }

    /** Resolves a key (see [routes]) against the live call and switches to
     *  it. Returns whether the request was issued. */
    @Suppress("DEPRECATION")
    fun select(key: String): Boolean {
        // An "E:" key on a device below API 34 falls to the last branch, where Kind.valueOf throws
        // IllegalArgumentException; the catch logs it and returns false, as for any key that is
        // not a Kind name.
        val ec = conn ?: return false
        return try {
            when {
                key.startsWith("E:") && Build.VERSION.SDK_INT >= 34 -> {
                    val ep = ec.endpoints.firstOrNull { "E:${it.identifier}" == key } ?: return false
                    val ctx = ctx() ?: return false
                    // The endpoint change is asynchronous: true here means the request was issued,
                    // and only onResult tells CallAudio that the route changed; onError is only
                    // logged.
                    ec.requestCallEndpointChange(ep, ContextCompat.getMainExecutor(ctx),
                        object : OutcomeReceiver<Void, CallEndpointException> {
                            override fun onResult(r: Void?) { CallAudio.telecomChanged() }
                            override fun onError(e: CallEndpointException) {
                                NatLog.log("nat_cs_route_fail", e.code.toString())
                            }
                        })
                }
                // A key whose device is no longer in the supported list returns false without
                // touching the route.
                key.startsWith("B:") && Build.VERSION.SDK_INT >= 28 -> {
                    val st = ec.callAudioState ?: return false
                    val d = st.supportedBluetoothDevices?.firstOrNull { "B:${it.address}" == key }
                        ?: return false
                    ec.requestBluetoothAudio(d)
                }
                else -> ec.setAudioRoute(CsLogic.routeOf(CallAudio.Kind.valueOf(key)))
            }
            // Log the key's prefix only, not a device address.
            NatLog.log("nat_cs_route", key.substringBefore(':', key))
            true
        } catch (e: Exception) {
            NatLog.log("nat_cs_route_fail", TinodeLink.errDesc(e))
            false
        }
    }

    /** Two-state switch: speaker, or earpiece (falling back to any
     *  non-speaker route). */
    fun speaker(on: Boolean): Boolean {
        // Example: routes [BLUETOOTH, SPEAKER] with on = false has no EARPIECE, so the first
        // non-speaker route, BLUETOOTH, is chosen; a list with only SPEAKER returns false.
        val list = routes() ?: return false
        val want = if (on) CallAudio.Kind.SPEAKER else CallAudio.Kind.EARPIECE
        val route = list.firstOrNull { it.kind == want }
            ?: list.firstOrNull { it.kind != CallAudio.Kind.SPEAKER } ?: return false
        return select(route.key)
    }

    /** Clears the system-wide microphone mute while a call is live. */
    fun unmuteMic() {
        // Does nothing without a live connection; a missing AudioManager or a thrown exception is
        // ignored.
        if (conn == null) return
        try {
            val am = ctx()?.getSystemService(AudioManager::class.java) ?: return
            if (am.isMicrophoneMute) am.isMicrophoneMute = false
        } catch (_: Exception) {}
    }

    /**
     * The same handle is used for registration, placeCall and addNewIncomingCall, and the system
     * matches calls to the account by it, so all three must build it identically.
     */
    fun handle(ctx: Context) = PhoneAccountHandle(
        ComponentName(ctx, EfirConnectionService::class.java), ACCOUNT_ID,
    )

    /**
     * create() reads these back; EXTRA_TOPIC is what ties the system's connection request to the
     * pending Req.
     */
    private fun extras(r: Req) = Bundle().apply {
        putString(EXTRA_TOPIC, r.topic)
        putString(EXTRA_NAME, r.name)
        putBoolean(EXTRA_VIDEO, r.video)
        putBoolean(EXTRA_GROUP, r.group)
    }

    @SuppressLint("MissingPermission")
    fun outgoing(ctx: Context, space: String?, topic: String, name: String, video: Boolean, group: Boolean): Boolean {
        // Refuses when Telecom is off for the space, a call is already routed or pending, or
        // registration fails; unlike incoming() there is no fallback callback, so a caller seeing
        // false places the call its own way. Registering on every call refreshes the account's
        // capabilities and call-log setting.
        if (!enabledFor(ctx, space) || conn != null || req != null || !register(ctx)) return false
        // Without this permission placeCall would only fail.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.MANAGE_OWN_CALLS) !=
            PackageManager.PERMISSION_GRANTED) return false
        // Stored before placeCall so drop() and create() have a context for the failure counter.
        app = ctx.applicationContext
        val r = Req(false, topic, name, video, group, null)
        // req is set before placeCall so create() finds a request to match.
        req = r
        try {
            val tm = ctx.getSystemService(TelecomManager::class.java)
            // The address uses the app's own scheme with the peer name; a blank name becomes
            // "Эфир".
            val addr = Uri.fromParts(SCHEME, name.ifBlank { "Эфир" }, null)
            val bundle = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(ctx))
                putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras(r))
                // Video calls start bidirectional and on speakerphone; audio calls start
                // audio-only on the default route.
                putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE,
                    if (video) VideoProfile.STATE_BIDIRECTIONAL else 0)
                putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, video)
            }
            // A null TelecomManager makes !! throw, which the catch handles like a failed
            // placeCall.
            tm!!.placeCall(addr, bundle)
        } catch (e: Exception) {
            NatLog.now("nat_cs_out_fail", TinodeLink.errDesc(e))
            // A thrown placeCall is not counted as a failure; drop() hands audio back to the app,
            // and an outgoing Req has no ring to run.
            drop(r, false)
            return false
        }
        NatLog.now("nat_cs_out", "topic=$topic group=$group")
        // The deadline is armed only after the system accepted the request.
        armCreateTimer(r)
        return true
    }

    /** Reports an incoming call to the system; when Telecom is not used,
     *  [ring] runs right away instead. */
    @SuppressLint("MissingPermission")
    fun incoming(ctx: Context, space: String?, topic: String, name: String, video: Boolean, ring: () -> Unit): Boolean {
        if (!enabledFor(ctx, space) || conn != null || req != null || !register(ctx)) {
            // The ringer runs synchronously before false is returned, so the caller must not ring
            // again.
            ring()
            return false
        }
        app = ctx.applicationContext
        val r = Req(true, topic, name, video, false, ring)
        req = r
        try {
            val tm = ctx.getSystemService(TelecomManager::class.java)
            val addr = Uri.fromParts(SCHEME, name.ifBlank { "Эфир" }, null)
            val bundle = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, addr)
                putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras(r))
                if (video) {
                    putInt(TelecomManager.EXTRA_INCOMING_VIDEO_STATE, VideoProfile.STATE_BIDIRECTIONAL)
                }
            }
            // The system is expected to answer with create() for incoming, or createFailed() on
            // failure.
            tm!!.addNewIncomingCall(handle(ctx), bundle)
        } catch (e: Exception) {
            NatLog.now("nat_cs_in_fail", TinodeLink.errDesc(e))
            // Because this Req carries ring, drop() runs it, so the call still rings the old way.
            drop(r, false)
            return false
        }
        NatLog.now("nat_cs_in", "topic=$topic")
        armCreateTimer(r)
        return true
    }

    /** A request the system never turns into a connection is dropped after
     *  a deadline, so the old path takes over. */
    private fun armCreateTimer(r: Req) {
        // Replaces any earlier deadline so only one create timer is ever pending.
        reqTimer?.let { main.removeCallbacks(it) }
        val t = TelecomRequestTask(r, 1)
        // 2.5 s; kept in reqTimer so create() or drop() can cancel it.
        main.postDelayed(t, CREATE_TIMEOUT_MS)

        reqTimer = t
    }

    /** The create timer of [armCreateTimer] fired. */
    @JvmStatic
    fun finishRequest(r: Req) {
        // Ignored when the request was replaced (compared by identity) or already created. A
        // failure is counted only when the app had not ended the call meanwhile, since a call
        // ended early is no sign the build is broken.
        if (req === r && !r.created) {
            NatLog.now("nat_cs_timeout", "incoming=${r.incoming} ended=${r.endCause != null}")
            drop(r, r.endCause == null)
        }
    }

    /** Abandons a pending request: clears its timers, optionally counts a
     *  failure, hands audio back and rings the old way. */
    private fun drop(r: Req, fail: Boolean) {
        // Identity check makes a second drop, or a drop of a replaced request, a no-op.
        if (req !== r) return
        req = null
        reqTimer?.let { main.removeCallbacks(it) }
        reqTimer = null
        uiTimer?.let { main.removeCallbacks(it) }
        uiTimer = null
        val a = app
        if (a != null && fail) countFail(a)
        // If the app already ended the call, audio is treated as released; otherwise the app takes
        // audio back for its own path.
        if (r.endCause == null) CallAudio.ownAudio() else CallAudio.telecomGone()
        ringOnce(r)
    }

    private fun ringOnce(r: Req) {
        val ring = r.ring
        // Cleared before invoking, so a nested or repeated call cannot ring twice.
        r.ring = null
        ring?.invoke()
    }

    fun ended(topic: String, end: CsLogic.End) {
        // A pending request with a different topic is left alone. Before creation the end is
        // parked on it and req stays set, so create() or the deadline can act on endCause; after
        // creation the request is forgotten.
        req.let { if (it?.topic != topic) null else it }?.let { r ->
            // The request is still in flight: the end travels with it.
            if (!r.created) {
                r.endCause = end
                r.ring = null
                return
            }
            req = null
        }
        uiTimer?.let { main.removeCallbacks(it) }
        uiTimer = null
        // Timers are cleared even when no connection with this topic exists, in which case nothing
        // else happens.
        val c = mine(topic) ?: return
        // conn is cleared before c.end, so any handler that checks conn === c treats this
        // connection as already finished.
        conn = null
        c.end(end)
        NatLog.now("nat_cs_end", end.name.lowercase())
        CallAudio.telecomGone()
        onChange?.invoke()
    }

    /** The call became active in the app: mark the connection so, or
     *  remember it for an outgoing connection not created yet. */
    fun active(topic: String) {
        // For an incoming request, the app answering means the old ringer and show-UI timer are no
        // longer needed. An outgoing request not yet created only records the wish; after creation
        // req is already null.
        val r = req
        if (r != null && r.topic == topic) {
            if (r.incoming) {
                r.ring = null
                uiTimer?.let { main.removeCallbacks(it) }
                uiTimer = null
                req = null
            } else if (!r.created) {
                r.wantActive = true
                return
            }
        }
        mine(topic)?.let {
            // Active and held connections are left as they are, so a repeated active() does not
            // take a call off hold.
            if (it.state != Connection.STATE_ACTIVE &&
                it.state != Connection.STATE_HOLDING) {
                it.setActive()
                NatLog.log("nat_cs_active", "")
            }
        }
    }

    internal fun create(svc: ConnectionService, request: ConnectionRequest?, incoming: Boolean): Connection {
        // Incoming extras sit nested under EXTRA_INCOMING_CALL_EXTRAS; outgoing ones arrive at the
        // top level of the request extras, which is also the fallback when the nested bundle is
        // missing.
        val extras = (if (incoming) request?.extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) else null) ?: request?.extras
        val topic = extras?.getString(EXTRA_TOPIC).orEmpty()
        val r = req
        // A match needs both the same topic and the same direction as the pending request.
        if (r == null || r.topic != topic || r.incoming != incoming) {
            // A request that matches nothing pending is cancelled.
            NatLog.now("nat_cs_create_stray", "incoming=$incoming topic=$topic")
            // An outgoing request without a topic did not come from outgoing(), since outgoing()
            // always sets EXTRA_TOPIC.
            if (!incoming && topic.isEmpty()) {
                // An outgoing call started from the system UI: open the app.
                try {
                    svc.startActivity(Intent(svc, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {}
            }
            return Connection.createCanceledConnection()
        }
        // Marks the request so the create deadline no longer drops it, then cancels that deadline.
        r.created = true
        reqTimer?.let { main.removeCallbacks(it) }
        reqTimer = null
        // A created connection resets the failure counter.
        app?.let { prefs(it).edit().putInt(P_FAILS, 0).apply() }
        val c = EfirConnection(topic, r.group, incoming)
        c.setAddress(Uri.fromParts(SCHEME, r.name.ifBlank { "Эфир" }, null), TelecomManager.PRESENTATION_ALLOWED)
        c.setCallerDisplayName(r.name.ifBlank { "Эфир" }, TelecomManager.PRESENTATION_ALLOWED)
        c.videoState = if (r.video) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY
        // conn is set even when the call already ended, and is cleared again in that branch before
        // returning.
        conn = c

        // Reset so the first mute report from this connection is only recorded (see onSysMute).
        lastSysMute = null
        when {
            r.endCause != null -> {
                // The call ended before the system created the connection.
                NatLog.now("nat_cs_create_ended", "topic=$topic")
                conn = null
                req = null
                // The connection returned to the system is already ended with the parked cause.
                c.end(r.endCause!!)
                return c
            }
            incoming -> {
                c.setRinging()
                // Ring the old way if the system never shows its UI.
                val t = TelecomRequestTask(r, 0)
                main.postDelayed(t, SHOW_UI_TIMEOUT_MS)
                uiTimer = t
            }
            else -> {
                c.setDialing()
                if (r.wantActive) c.setActive()
                // An outgoing request is finished once dialing starts; later active() calls find
                // the connection through mine().
                req = null
            }
        }
        NatLog.now("nat_cs_created", "incoming=$incoming group=${r.group}")
        return c
    }

    /** The show-UI timer of an incoming connection fired. */
    @JvmStatic
    fun placeRequest(r: Req) {
        // Rings only if this request is still the pending one; the connection and req are kept, so
        // the system call can still be answered.
        if (req === r) {
            NatLog.now("nat_cs_noshow", "")
            ringOnce(r)
        }
    }

    internal fun createFailed(incoming: Boolean) {
        // The direction must match the pending request; the drop counts no failure and, for
        // incoming, rings the old way.
        val r = req ?: return
        if (r.incoming != incoming) return
        NatLog.now("nat_cs_create_failed", "incoming=$incoming")
        drop(r, false)
    }

    internal fun register(ctx: Context): Boolean {
        // Also called by refreshFlags and before each call; below API 26 it always reports
        // failure.
        if (Build.VERSION.SDK_INT < 26) return false
        val tm = ctx.getSystemService(TelecomManager::class.java) ?: return false
        val logExtra = logOn(ctx)
        return try {
            val b = PhoneAccount.builder(handle(ctx), "Эфир")
                .setCapabilities(
                    (if (Build.VERSION.SDK_INT >= 30) PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING else 0) or
                    PhoneAccount.CAPABILITY_SELF_MANAGED or
                    PhoneAccount.CAPABILITY_VIDEO_CALLING
                )
                .setSupportedUriSchemes(listOf(SCHEME, "sip"))
                .setShortDescription("Звонки Эфира")
                .setIcon(Icon.createWithResource(ctx, R.mipmap.ic_launcher))
            // This extra is the value of PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS, which controls
            // whether the system call log records this account's calls; it exists from API 30
            // only.
            if (Build.VERSION.SDK_INT >= 30) {
                b.setExtras(Bundle().apply {
                    putBoolean("android.telecom.extra.LOG_SELF_MANAGED_CALLS", logExtra)
                })
            }
            tm.registerPhoneAccount(b.build())
            // Log only when the call-log setting of the account changes.
            if (prefs(ctx).getBoolean(P_LOG_REG, false) != logExtra) {
                prefs(ctx).edit().putBoolean(P_LOG_REG, logExtra).apply()
                NatLog.log("nat_cs_account", "log=$logExtra")
            }
            true
        } catch (e: Exception) {
            NatLog.now("nat_cs_register_fail", TinodeLink.errDesc(e))
            false
        }
    }

    /** Whether any space has both the telecom flag and the log flag on. */
    private fun logOn(ctx: Context): Boolean =
        ffMap(ctx).values.any { it.first && it.second }

    // --- wiring from the ConnectionService ------------------------------

    private fun mine(topic: String): EfirConnection? = conn?.takeIf { it.topic == topic }

    /**
     * Answers only the current connection, and only when the app's call has the same topic and is
     * still ringing incoming. acceptNow follows only with microphone permission; without it only
     * accept runs.
     */
    internal fun onAnswer(c: EfirConnection) {
        val ctx = ctx() ?: return
        if (conn !== c) return
        val call = CallController.call
        NatLog.now("nat_cs_answer", "")
        if (call == null || call.topic != c.topic || call.phase != NativeCall.Phase.INCOMING) return

        CallController.accept(ctx, call.topic, call.callId?.toString().orEmpty(), CallController.peerName, call.audioOnly)
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED) CallController.acceptNow(ctx)
    }

    /**
     * Declines the app's call when topics match, closes the incoming screen, then ends the
     * connection as REJECTED unless the decline already ended it.
     */
    internal fun onReject(c: EfirConnection) {
        val ctx = ctx() ?: return
        if (conn !== c) return
        val call = CallController.call
        NatLog.now("nat_cs_reject", "")
        if (call != null && call.topic == c.topic) {
            CallController.decline(ctx, call.topic, call.callId?.toString().orEmpty())
        }
        IncomingCallActivity.finishIfOpen()
        if (conn === c) ended(c.topic, CsLogic.End.REJECTED)
    }

    /**
     * A connection that is no longer current is ended right here, without touching the app's call.
     */
    internal fun onDisconnect(c: EfirConnection) {
        NatLog.now("nat_cs_disconnect", "group=${c.group}")
        if (conn !== c) {
            c.end(CsLogic.End.LOCAL)
            return
        }
        if (c.group) GroupCall.leave("system") else CallController.hangup()
        // Close our own books if the hang-up did not already do it.
        if (conn === c) ended(c.topic, CsLogic.End.LOCAL)
    }

    /** The system showed its incoming-call UI: stop the fallback timer and ring. */
    internal fun onShowUi(c: EfirConnection) {
        // Needs a pending request, so it acts only on an incoming call not yet answered; outgoing
        // requests are cleared at creation.
        val r = req ?: return
        if (conn !== c) return
        uiTimer?.let { main.removeCallbacks(it) }
        uiTimer = null
        NatLog.log("nat_cs_show_ui", "")
        ringOnce(r)
    }

    /**
     * The app's call is held first, then the connection state follows, so listeners notified
     * through onChange see both changed; watchHold then starts or stops polling.
     */
    internal fun onHold(c: EfirConnection, held: Boolean) {
        if (conn !== c) return
        NatLog.now("nat_cs_hold", "$held")
        if (c.group) GroupCall.setHeld(held) else (CallController.call?.takeIf { it.topic == c.topic })?.setHeld(held)
        if (held) c.setOnHold() else c.setActive()
        onChange?.invoke()
        ctx()?.let { OngoingCallService.refresh(it) }
        watchHold(c, held)
    }

    private var lastSysMute: Boolean? = null

    /**
     * Example: after creation a report of false is only recorded; a later true differs, so the app
     * call is muted; a repeated true is ignored.
     */
    internal fun onSysMute(c: EfirConnection, muted: Boolean) {
        if (conn !== c) return
        // Mirror only a change from the last reported value; the first
        // report after the connection is created is just recorded.
        val prev = lastSysMute
        lastSysMute = muted
        if (prev == null || prev == muted) return
        NatLog.now("nat_cs_mute", "$muted")
        // GroupCall exposes only a toggle, so it is flipped only when its state differs from the
        // system's.
        if (c.group) { if (GroupCall.muted != muted) GroupCall.toggleMute() }
        else (CallController.call?.takeIf { it.topic == c.topic })?.setMuted(muted)
        onChange?.invoke()
    }

    /**
     * The one live poller; each tick checks that it is still this object, so replacing or clearing
     * it stops the old loop.
     */
    internal var holdWatch: Runnable? = null

    /** While the call is held, polls the audio mode every second for up to
     *  three hours; once another call was seen and the mode has been quiet
     *  for two ticks, the held call is resumed. */
    private fun watchHold(c: EfirConnection, held: Boolean) {
        // Any earlier poller is stopped even when the call is being taken off hold.
        holdWatch?.let { main.removeCallbacks(it) }
        holdWatch = null
        if (!held) return
        val ctx = ctx() ?: return
        val am = ctx.getSystemService(AudioManager::class.java) ?: return
        var sawCell = false
        var quiet = 0
        val t0 = System.currentTimeMillis()
        val tick = object : Runnable {
            override fun run() {
                // Stops when replaced, when a different connection is current, or when the call is
                // no longer held.
                if (holdWatch !== this || conn !== c || c.state != Connection.STATE_HOLDING) return
                val mode = try { am.mode } catch (_: Exception) { AudioManager.MODE_NORMAL }
                // In-call, ringtone and call-screening modes count as another call; a failed read
                // counts as normal. Example: IN_CALL, NORMAL, NORMAL resumes on the third tick,
                // about two seconds after the mode went quiet.
                val cell = mode == AudioManager.MODE_IN_CALL ||
                    mode == AudioManager.MODE_RINGTONE ||
                    (Build.VERSION.SDK_INT >= 30 && mode == AudioManager.MODE_CALL_SCREENING)
                if (cell) { sawCell = true; quiet = 0 }
                else if (sawCell && ++quiet >= 2) {
                    NatLog.now("nat_cs_autoresume", "mode=$mode held=${(System.currentTimeMillis() - t0) / 1000}s")
                    holdWatch = null
                    resume()
                    return
                }
                // 3 × 60 × 60 × 1000 = 10,800,000 ms; after that polling stops and the call stays
                // held.
                if (System.currentTimeMillis() - t0 < 3 * 60 * 60 * 1000L) main.postDelayed(this, 1000)
            }
        }
        holdWatch = tick
        main.postDelayed(tick, 1000)
    }

    fun resume() {
        // Goes through onHold so the app call, the connection state and the poller are all taken
        // off hold together.
        conn?.let { if (it.state == Connection.STATE_HOLDING) onHold(it, false) }
    }

    internal fun onAudioChanged() {
        // Posted to the main handler so CallAudio is always updated from the main looper.
        main.post { CallAudio.telecomChanged() }
    }

    internal fun onSilence() {
        ctx()?.let { CallForegroundService.silence(it) }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("efir", Context.MODE_PRIVATE)
    /**
     * The application context stored by the last call request, else the one Space provides.
     */
    private fun ctx() = app ?: Space.appContext()
}
