package ru.cytelio.efir.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.projection.MediaProjection
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import callbacks.ThunkAction
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * One native 1:1 call: signalling over [TinodeLink] in the 1:1 topic, media over WebRTC.
 *
 * The caller publishes the call message (head `webrtc: "started"`); its seq is [callId]. Both sides
 * then send each other call events as Tinode notes (what "call", seq = callId): "accept" from the
 * callee, "offer"/"answer" with the SDP, "ice-candidate", "hang-up". The server moves the call's
 * state on and posts each new one as a message replacing the call's head (`replace: ":<callId>"`):
 * [srvState]. Each event also goes through the server's relay ([CallRelay]), the path while the link
 * is down; a dropped connection is made again with ICE restarts ([CallReconn]). Everything runs on
 * the main thread; WebRTC's callbacks are posted there ([NativeCallTask]/[SdpTask]).
 */
class NativeCall(val topic: String, val audioOnly: Boolean, phase: Phase) {

    enum class Phase { INCOMING, OUTGOING, CONNECTED, ENDED }

    val main = Handler(Looper.getMainLooper())

    var phase = phase
        private set

    /** This side takes the call (the callee). */
    val incoming = phase == Phase.INCOMING

    /** Seq of the call message in the topic; null until it is known. */
    var callId: Int? = null

    var held = false
        private set

    /** The peer put the call on hold (its hold/resume messages). */
    var peerHeld = false
        private set

    /** The connection dropped and is being made again. */
    val reconnecting: Boolean get() = reconn.active

    var muted = false
        private set

    /** Our camera is on (video calls). */
    var cameraOn = !audioOnly
        private set

    var peerPhoto: Bitmap? = null

    /** The call was taken: on this device (callee) or by the peer (caller). */
    var accepted = false
        private set

    /** The call's state on the server (`webrtc` of the last head replacing the call's); null until one came. */
    var srvState: String? = null
        private set

    /** How the call ended; null while it runs. */
    var endedAs: CsLogic.End? = null
        private set

    /** The peer's video track, once it came (video calls). */
    var remoteVideo: VideoTrack? = null
        private set

    /** What the peer said of its screen (screen messages); null until it said. */
    var peerScreen: Boolean? = null
        private set

    /** Our screen goes to the peer. */
    var sharing = false
        private set

    /** The peer records the call (its rec message, or the card of its recording in the topic). */
    var peerRec = false
        private set

    /** Our recording of the call, when the space's `callrec` flag has it on ([record]). */
    @Volatile var recorder: CallRecorder? = null
        private set

    /** The call screen: told of each change it shows. */
    var onChange: (() -> Unit)? = null

    /** Remote audio as it plays: 16-bit PCM, bits per sample, sample rate, channels, frames. */
    var onRemoteAudio: ((ByteBuffer, Int, Int, Int, Int) -> Unit)? = null

    private var app: Context? = null
    private var link: TinodeLink? = null
    private var pc: PeerConnection? = null
    private var mic: AudioTrack? = null
    private var camera: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    /** Candidates that came before the remote description. */
    private val pendingIce = ArrayList<IceCandidate>()
    private var remoteSet = false
    private var timer: Runnable? = null
    private var net: WatchNetworkCallback? = null
    /** The call's path for its events besides Tinode: the only one while the link is down. */
    private var relay: CallRelay? = null
    /** The peer's audio (off while held). */
    private var remoteAudio: AudioTrack? = null
    /** When the peer's last offer came. */
    private var offerAt = 0L
    /** Sender time of the peer's last hold/resume: an older one that comes later is dropped. */
    private var peerHoldTs = 0L
    /** Reconnecting after the connection dropped or the network changed: an ICE restart on each try. */
    private val reconn = CallReconn(ReconnTimers(),
        onStart = { kind -> NatLog.now("nat_call_reconn", kind); relayPoll(); onChange?.invoke() },
        onTry = { n, _ -> restartIce(n) },
        onEnd = { ms, n -> NatLog.now("nat_call_reconn_ok", "${ms}ms tries=$n"); relayPoll(); onChange?.invoke() },
        onGiveUp = { ms, n -> NatLog.now("nat_call_reconn_fail", "${ms}ms tries=$n"); end("reconnect-timeout") },
    ).also { r -> r.relayOk = { relay?.dead == false } }
    private var screenCap: ScreenCapturerAndroid? = null
    private var screen: RtpSender? = null

    /** Joins the topic, publishes busy and, calling, the call message; either side waits [RING_MS] for an answer. */
    fun start(ctx: Context) {
        val a = ctx.applicationContext
        app = a
        val l = TinodeLink.forSpace(a, Spaces.forPush(CallController.spaceOf(topic)))
        link = l
        // The recording flag of the call's space, fresh for when the call connects ([record]).
        CallRecorder.refreshFlag(CallController.spaceOf(topic)) {}
        relay = CallRelay(l.apiBases, { l.token }, topic) { ev, p -> onEvent(ev, p) }.also { it.seq = callId }
        l.subscribe(topic) { what, f -> onFrame(what, f) }
        l.setBusy(System.currentTimeMillis() + BUSY_MS)
        if (!incoming) {
            val content = JSONObject().put("txt", " ").put("fmt", JSONArray().put(JSONObject().put("len", 1)))
                .put("ent", JSONArray().put(JSONObject().put("tp", "VC")))
            l.publish(topic, content, JSONObject().put("mime", "text/x-drafty").put("webrtc", "started").put("aonly", audioOnly),
                PublishCall(topic, "started") { seq, _ ->
                    callId = seq
                    relay?.seq = seq
                    // Hung up before the seq came: the hang-up goes now.
                    if (seq == null) end("invite-failed") else if (phase == Phase.ENDED) signal("hang-up")
                })
        }
        // Not answered in time: the caller hangs up (the server makes it missed); the callee stops ringing.
        deadline(RING_MS) { if (incoming) end("ring-timeout") else hangup("ring-timeout") }
        try {
            net = WatchNetworkCallback(this).also { a.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(it) }
        } catch (e: Exception) { NatLog.log("nat_call_net_fail", TinodeLink.errDesc(e)) }
        NatLog.now("nat_call_start", "incoming=$incoming video=${!audioOnly}")
    }

    /** The callee takes the call: the peer connection first, then "accept" asks the caller for its offer. */
    fun accept() {
        if (!incoming || accepted || phase != Phase.INCOMING) return
        accepted = true
        deadline(CONNECT_MS) { hangup("connect-timeout") }
        peer { signal("accept") }
        onChange?.invoke()
    }

    /** Ends the call from this side, telling the peer. */
    fun hangup(why: String) {
        if (phase == Phase.ENDED) return
        // A connected peer ends at once on the bye, even while it reconnects or its link is down.
        if (phase == Phase.CONNECTED) control(CallReconn.byeMsg(callId))
        signal("hang-up")
        end(why)
    }

    /** Ends the call ([why] as [CsLogic.endOf] reads it) and lets go of everything it holds. */
    fun end(why: String) {
        if (phase == Phase.ENDED) return
        val answered = accepted || phase == Phase.CONNECTED
        phase = Phase.ENDED
        val e = CsLogic.endOf(why, caller = !incoming, answered = answered)
        endedAs = e
        timer?.let { main.removeCallbacks(it) }
        timer = null
        reconn.stop()
        relay?.stop()
        capturer?.let { try { it.stopCapture() } catch (_: Exception) {}; it.dispose() }
        capturer = null
        screenCap?.dispose()
        screenCap = null
        pc?.close()
        pc = null
        mic?.dispose()
        camera?.dispose()
        recorder?.let { r -> if (r.state == CallRecorder.St.REC) control(CallRecLogic.recMsg(false, callId)); r.stop() }
        link?.let { it.leave(topic); it.setBusy(0) }
        net?.let { n -> try { app?.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(n) } catch (_: Exception) {} }
        net = null
        NatLog.now("nat_call_end", "why=$why end=${e.name.lowercase()}")
        Telecom.ended(topic, e)
        app?.let { CallController.ended(it, this) }
        onChange?.invoke()
    }

    /** Holds the call here (Telecom's hold; the notification's "Вернуться" takes it back): our mic and the
     *  peer's audio are off while held, and the peer hears of it. */
    fun setHeld(on: Boolean) {
        if (held == on || phase == Phase.ENDED) return
        held = on
        mic?.setEnabled(!on && !muted)
        remoteAudio?.setEnabled(!on)
        control(CallRelay.holdMsg(on, callId))
        NatLog.now("nat_call_hold", "$on")
        app?.let { OngoingCallService.refresh(it) }
        onChange?.invoke()
    }

    /** The peer's hold or resume; [ts] (its time) keeps an older one that comes late from undoing a newer. */
    private fun peerHold(on: Boolean, ts: Long?) {
        if (ts != null) { if (ts < peerHoldTs) return; peerHoldTs = ts }
        peerHeld = on
        onChange?.invoke()
    }

    fun setMuted(on: Boolean) {
        muted = on
        recorder?.micOn = !on
        mic?.setEnabled(!on && !held)
        onChange?.invoke()
    }

    fun setCamera(on: Boolean) {
        if (audioOnly) return
        cameraOn = on
        camera?.setEnabled(on)
        capturer?.let { if (on) it.startCapture(CAM_W, CAM_H, CAM_FPS) else it.stopCapture() }
        onChange?.invoke()
    }

    fun switchCamera() {
        capturer?.switchCamera(null)
    }

    /** Shares our screen ([data]: the media projection's permission result) or stops: the screen's
     *  track goes on or off the connection, a new offer and the screen message go to the peer. */
    fun shareScreen(on: Boolean, data: Intent?) {
        val p = pc ?: return
        val ctx = app ?: return
        if (on == sharing || on && data == null) return
        sharing = on
        if (on) {
            val f = factory(ctx)
            val src = f.createVideoSource(true)
            // The system may end the projection itself.
            screenCap = ScreenCapturerAndroid(data!!, object : MediaProjection.Callback() {
                override fun onStop() { main.post(NativeCallTask(ThunkAction { shareScreen(false, null) }, 0)) }
            }).also {
                it.initialize(SurfaceTextureHelper.create("efir-screen", egl.eglBaseContext), ctx, src.capturerObserver)
                it.startCapture(ctx.resources.displayMetrics.widthPixels, ctx.resources.displayMetrics.heightPixels, SCREEN_FPS)
            }
            screen = p.addTrack(f.createVideoTrack("v1", src), listOf("s0"))
        } else {
            screenCap?.dispose()
            screenCap = null
            screen?.let { p.removeTrack(it); it.track().dispose() }
            screen = null
            OngoingCallService.projection(ctx, false, null)
        }
        offer(p)
        control(ScreenShareLogic.screenMsg(on, callId))
        onChange?.invoke()
    }

    /** The peer's screen message: its video is its screen, or no longer. */
    private fun peerScreen(on: Boolean) {
        peerScreen = on
        onChange?.invoke()
    }

    /** The network came ("available") or went ("lost"): a connected call reconnects (a new network while
     *  it already does: a try at once). */
    fun netChanged(why: String) {
        NatLog.log("nat_call_net", why)
        if (phase != Phase.CONNECTED) return
        if (why == "available" && reconn.active) reconn.kick() else reconn.lost("net-$why")
    }

    /** Sends a call event to the peer: a Tinode note in the topic (once the link is logged in), and the same
     *  through [relay] under one key ("k" in the payload; the peer takes the first of the two). */
    fun signal(ev: String, payload: JSONObject? = null) {
        val id = callId ?: return
        val k = CallRelay.newKey()
        val p = (payload ?: JSONObject()).put("k", k)
        relay?.send(ev, p, k)
        val l = link ?: return
        l.ready { ok -> if (ok) l.send(JSONObject().put("note", JSONObject().put("topic", topic).put("what", "call").put("seq", id)
            .put("event", ev).put("payload", p))) { _, _ -> } }
    }

    /** The relay is polled while the link is down or the call reconnects: the peer's events may come only that way then. */
    private fun relayPoll(linkDown: Boolean = link?.state != TinodeLink.State.READY) {
        if (phase != Phase.ENDED) relay?.pollEvery(if (linkDown || reconn.active) RELAY_POLL_MS else 0L)
    }

    /** A try of [reconn]: an offer with new ICE credentials from the caller; the callee makes one only when
     *  the caller's has not come for a while ([CallReconn.calleeMayRestart]). */
    private fun restartIce(n: Int) {
        val p = pc ?: return
        if (incoming && !CallReconn.calleeMayRestart(n, System.currentTimeMillis() - offerAt)) return
        offer(p, restart = true)
    }

    /** Sends a control text to the peer (`{"t": "hold"|"resume"|"bye"|"rec"|"screen", …}`) as the call event "ctl". */
    fun control(text: String) = signal("ctl", JSONObject().put("text", text))

    /** A control text from the peer. */
    private fun onControl(text: String) {
        when {
            CallReconn.isBye(text, callId) -> end("remote-hangup")
            CallRelay.holdOf(text) != null -> peerHold(CallRelay.holdOf(text) == true, CallRelay.tsOf(text))
            CallRecLogic.parseRec(text, callId) != null -> peerRec(CallRecLogic.parseRec(text, callId) == true)
            ScreenShareLogic.parseScreen(text, callId) != null -> peerScreen(ScreenShareLogic.parseScreen(text, callId) == true)
        }
    }

    /** A call event from the peer. */
    fun onEvent(ev: String, p: JSONObject) {
        if (phase == Phase.ENDED) return
        when (ev) {
            "ctl" -> onControl(p.optString("text"))
            "accept" -> if (!incoming && !accepted) {
                accepted = true
                deadline(CONNECT_MS) { hangup("connect-timeout") }
                peer { offer(it) }
            }
            "offer" -> pc?.let { offerAt = System.currentTimeMillis(); remote(it, SessionDescription.Type.OFFER, p); it.createAnswer(Sdp(this, "answer"), MediaConstraints()) }
            "answer" -> pc?.let { remote(it, SessionDescription.Type.ANSWER, p) }
            "ice-candidate" -> {
                val c = IceCandidate(p.optString("sdpMid"), p.optInt("sdpMLineIndex"), p.optString("candidate"))
                val x = pc
                if (x != null && remoteSet) x.addIceCandidate(c) else pendingIce.add(c)
            }
            // Not connected yet, or the server's state is final: it ends. Connected without a final
            // state: a little wait for it. "orphan" (the peer dropped): reconnecting goes by the orphan rules.
            "hang-up" -> when (CallReconn.hangupVerdict(srvState, phase == Phase.CONNECTED)) {
                "end" -> end(srvState?.let { "state-$it" } ?: "remote-hangup")
                "wait" -> deadline(WAIT_MS) { end("remote-hangup") }
                "orphan" -> reconn.orphan()
            }
        }
    }

    private fun onFrame(what: String, f: JSONObject) {
        val id = callId ?: return
        if (phase == Phase.ENDED) return
        when (what) {
            "data" -> f.optJSONObject("head")?.let { h ->
                if (h.optString("replace") == ":$id") state(h.optString("webrtc"))
                // The card of the peer's recording, posted after our call began.
                else if (CallRecLogic.cardMeansPeerRec(h.has("card"), h.optString("kind"), f.optString("from"), link?.uid, f.optInt("seq"), id)) peerRec(true)
            }
            "info" -> if (f.optString("what") == "call" && f.optInt("seq") == id) {
                val p = f.optJSONObject("payload") ?: JSONObject()
                // The same event comes through the relay too: the first of the two counts.
                if (relay?.seenKey(p.optString("k")) != true) onEvent(f.optString("event"), p)
            }
            // The link went down (the relay takes over), or is back: what the peer sent while we were not
            // attached is only on the relay, so it is polled at once and a little longer.
            "down" -> relayPoll(linkDown = true)
            "sub" -> relay?.let { r ->
                r.pollEvery(0)
                r.pollEvery(RELAY_POLL_MS)
                main.postDelayed(NativeCallTask(ThunkAction { relayPoll() }, 0), 2 * RELAY_POLL_MS)
            }
        }
    }

    /** The server's new state of the call. */
    private fun state(s: String) {
        srvState = s
        when {
            s == "started" -> {}
            // Another device of ours took it.
            s == "accepted" -> if (incoming && !accepted) end("answered-elsewhere")
            CallReconn.hangupVerdict(s, phase == Phase.CONNECTED) == "end" -> end("state-$s")
            CallReconn.hangupVerdict(s, phase == Phase.CONNECTED) == "orphan" -> reconn.orphan()
        }
    }

    private fun remote(p: PeerConnection, type: SessionDescription.Type, payload: JSONObject) {
        p.setRemoteDescription(Sdp(this, "set"), SessionDescription(type, payload.optString("sdp")))
        remoteSet = true
        pendingIce.forEach { p.addIceCandidate(it) }
        pendingIce.clear()
    }

    /** Our offer; it asks for video too once the connection has a video line ([ScreenShareLogic.offerReceiveVideo]). */
    private fun offer(p: PeerConnection, restart: Boolean = false) {
        val video = p.transceivers.any { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }
        p.createOffer(Sdp(this, "offer"), MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", ScreenShareLogic.offerReceiveVideo(audioOnly, video).toString()))
            if (restart) mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        })
    }

    /** The peer connection, made once with the space's TURN list and our tracks; [then] runs once it is there. */
    private fun peer(then: (PeerConnection) -> Unit) {
        pc?.let { then(it); return }
        val l = link ?: return
        l.turnServers { list ->
            if (phase == Phase.ENDED) return@turnServers
            val made = pc ?: create(list)
            if (made == null) hangup("pc-failed") else then(made)
        }
    }

    private fun create(list: JSONArray): PeerConnection? {
        val ctx = app ?: return null
        val servers = (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map { s ->
            val u = s.opt("urls")
            val urls = if (u is JSONArray) (0 until u.length()).map { u.getString(it) } else listOf(u.toString())
            PeerConnection.IceServer.builder(urls).setUsername(s.optString("username"))
                .setPassword(s.optString("credential")).createIceServer()
        }
        val f = factory(ctx)
        val p = f.createPeerConnection(PeerConnection.RTCConfiguration(servers), Observer()) ?: return null
        mic = f.createAudioTrack("a0", f.createAudioSource(MediaConstraints())).also {
            it.setEnabled(!muted)
            p.addTrack(it, listOf("s0"))
        }
        if (!audioOnly && ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            val en = Camera2Enumerator(ctx)
            val name = en.deviceNames.firstOrNull { en.isFrontFacing(it) } ?: en.deviceNames.firstOrNull()
            if (name != null) {
                val src = f.createVideoSource(false)
                capturer = en.createCapturer(name, null).also {
                    it.initialize(SurfaceTextureHelper.create("efir-camera", egl.eglBaseContext), ctx, src.capturerObserver)
                    if (cameraOn) it.startCapture(CAM_W, CAM_H, CAM_FPS)
                }
                camera = f.createVideoTrack("v0", src).also {
                    it.setEnabled(cameraOn)
                    p.addTrack(it, listOf("s0"))
                }
            }
        }
        pc = p
        return p
    }

    private fun connected() {
        if (phase == Phase.CONNECTED || phase == Phase.ENDED) return
        phase = Phase.CONNECTED
        timer?.let { main.removeCallbacks(it) }
        timer = null
        Telecom.active(topic)
        pc?.getStats(CallbackAdapter("connected"))
        NatLog.now("nat_call_connected", "")
        record()
        onChange?.invoke()
    }

    /** Records the call when the space's flag has it on: our microphone (track 0) and the peer's audio
     *  (track 1); the peer hears of it (rec message), and of its end when the call ends. */
    private fun record() {
        val l = link ?: return
        if (CallRecorder.flagFor(CallController.spaceOf(topic)) != true) return
        val e = Spaces.forPush(CallController.spaceOf(topic))
        val r = CallRecorder(e.api(""), { l.token }, topic, l.uid, topic).also { it.micOn = !muted }
        recorder = r
        onRemoteAudio = { b, bits, sr, ch, n -> r.onRemote(b, bits, sr, ch, n) }
        r.start { err ->
            when {
                err != null -> { NatLog.log("nat_callrec_off", err); recorder = null }
                phase == Phase.ENDED -> r.stop()
                else -> control(CallRecLogic.recMsg(true, callId))
            }
        }
    }

    /** The peer's recording went on or off: a beep tells the user, the call screen shows it. */
    private fun peerRec(on: Boolean) {
        if (peerRec == on) return
        peerRec = on
        CallRecorder.beep(if (on) 2 else 1)
        onChange?.invoke()
    }

    /** Runs [f] after [ms] unless the call ends or another deadline replaces it. */
    private fun deadline(ms: Long, f: () -> Unit) {
        timer?.let { main.removeCallbacks(it) }
        timer = NativeCallTask(ThunkAction { timer = null; if (phase != Phase.ENDED) f() }, 0).also { main.postDelayed(it, ms) }
    }

    /** [reconn]'s timers, on the main thread through [NativeCallTask] (kind 1). */
    private inner class ReconnTimers : CallReconn.Timers {
        override fun post(ms: Long, f: () -> Unit): Any = NativeCallTask(ThunkAction(f), 1).also { main.postDelayed(it, ms) }
        override fun cancel(h: Any?) { (h as? Runnable)?.let { main.removeCallbacks(it) } }
    }

    /** WebRTC's calls, from its signalling thread to the main one. */
    private inner class Observer : PeerConnection.Observer {
        private fun post(f: () -> Unit) {
            main.post(NativeCallTask(ThunkAction { if (phase != Phase.ENDED) f() }, 0))
        }

        override fun onIceCandidate(candidate: IceCandidate) = post {
            signal("ice-candidate", JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex))
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) = post {
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> { reconn.recovered(); connected() }
                // Once connected, a drop is reconnected; before, the connect deadline stands.
                PeerConnection.PeerConnectionState.DISCONNECTED -> if (phase == Phase.CONNECTED) reconn.lost("disconnected")
                PeerConnection.PeerConnectionState.FAILED -> if (phase == Phase.CONNECTED) reconn.lost("failed") else hangup("pc-failed")
                else -> {}
            }
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) = post {
            when (val t = receiver.track()) {
                is AudioTrack -> { remoteAudio = t; t.setEnabled(!held); t.addSink(CallbackAdapter(this@NativeCall)) }
                is VideoTrack -> { remoteVideo = t; onChange?.invoke() }
            }
        }
    }

    /** Results of creating an offer or answer ([what]), or of setting a description ("set"). */
    class Sdp(private val call: NativeCall, val what: String) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {
            call.main.post(SdpTask(call, this, sdp.description, 0))
        }

        override fun onSetSuccess() {}

        override fun onCreateFailure(error: String) {
            call.main.post(SdpTask(call, this, error, 1))
        }

        override fun onSetFailure(error: String) {
            call.main.post(SdpTask(call, this, error, 1))
        }

        companion object {
            /** Our offer or answer is made: it becomes the local description and goes to the peer. */
            @JvmStatic
            fun onSdpResult(call: NativeCall, sdp: Sdp, text: String) {
                val p = call.pc ?: return
                if (call.phase == Phase.ENDED) return
                p.setLocalDescription(Sdp(call, "set"), SessionDescription(SessionDescription.Type.fromCanonicalForm(sdp.what), text))
                call.signal(sdp.what, JSONObject().put("type", sdp.what).put("sdp", text))
            }

            @JvmStatic
            fun onSdpError(call: NativeCall, sdp: Sdp, text: String) {
                NatLog.now("nat_call_sdp_fail", "${sdp.what} $text")
                call.hangup("pc-failed")
            }
        }
    }

    companion object {
        /** As long as the ringing (CallForegroundService keeps the screen on 45 s). */
        const val RING_MS = 45_000L
        const val CONNECT_MS = 30_000L
        /** How long the peer's hang-up waits for the server's state. */
        const val WAIT_MS = 3_000L
        /** How often the relay is polled while the link is down or the call reconnects. */
        const val RELAY_POLL_MS = 1_000L
        /** Busy-until published while a call runs (as long as OngoingCallService's wakelock). */
        const val BUSY_MS = 4 * 60 * 60 * 1000L
        private const val CAM_W = 1280
        private const val CAM_H = 720
        private const val CAM_FPS = 30
        private const val SCREEN_FPS = 15

        /** The EGL context shared by the renderers. */
        val egl: EglBase by lazy { EglBase.create() }

        private var factory: PeerConnectionFactory? = null

        private fun factory(ctx: Context): PeerConnectionFactory = factory ?: run {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions())
            // The microphone's samples also go to the recording of the call under way.
            val adm = JavaAudioDeviceModule.builder(ctx)
                .setSamplesReadyCallback { s -> CallController.call?.recorder?.onMic(s.data, s.sampleRate, s.channelCount) }
                .createAudioDeviceModule()
            PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory().also { factory = it }
        }

        @JvmStatic
        fun runAction(action: ThunkAction) = action()

        /** Remote audio of [call] (16-bit PCM and its format). */
        @JvmStatic
        fun onAudioData(call: NativeCall, data: ByteBuffer, bitsPerSample: Int, sampleRate: Int, channels: Int, frames: Int, timestamp: Long) {
            call.onRemoteAudio?.invoke(data, bitsPerSample, sampleRate, channels, frames)
        }

        @JvmStatic
        fun onStatsReport(tag: String, stats: RTCStatsReport) {
            val pair = stats.statsMap.values.firstOrNull { it.type == "candidate-pair" }
            NatLog.log("nat_call_stats", "$tag pair=${pair?.members?.get("state")}")
        }
    }
}
