package ru.cytelio.efir.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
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
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack

/**
 * One native 1:1 call: signalling over [TinodeLink] in the 1:1 topic, media over WebRTC.
 *
 * The caller publishes the call message (head `webrtc: "started"`); its seq is [callId]. Both sides
 * then send each other call events as Tinode notes (what "call", seq = callId): "accept" from the
 * callee, "offer"/"answer" with the SDP, "ice-candidate", "hang-up". The server moves the call's
 * state on and posts each new one as a message replacing the call's head (`replace: ":<callId>"`):
 * [srvState]. Everything runs on the main thread; WebRTC's callbacks are posted there
 * ([NativeCallTask]/[SdpTask]).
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

    /** Joins the topic, publishes busy and, calling, the call message; either side waits [RING_MS] for an answer. */
    fun start(ctx: Context) {
        val a = ctx.applicationContext
        app = a
        val l = TinodeLink.forSpace(a, Spaces.forPush(CallController.spaceOf(topic)))
        link = l
        l.subscribe(topic) { what, f -> onFrame(what, f) }
        l.setBusy(System.currentTimeMillis() + BUSY_MS)
        if (!incoming) {
            val content = JSONObject().put("txt", " ").put("fmt", JSONArray().put(JSONObject().put("len", 1)))
                .put("ent", JSONArray().put(JSONObject().put("tp", "VC")))
            l.publish(topic, content, JSONObject().put("mime", "text/x-drafty").put("webrtc", "started").put("aonly", audioOnly),
                PublishCall(topic, "started") { seq, _ ->
                    callId = seq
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
        capturer?.let { try { it.stopCapture() } catch (_: Exception) {}; it.dispose() }
        capturer = null
        pc?.close()
        pc = null
        mic?.dispose()
        camera?.dispose()
        link?.let { it.leave(topic); it.setBusy(0) }
        net?.let { n -> try { app?.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(n) } catch (_: Exception) {} }
        net = null
        NatLog.now("nat_call_end", "why=$why end=${e.name.lowercase()}")
        Telecom.ended(topic, e)
        app?.let { CallController.ended(it, this) }
        onChange?.invoke()
    }

    fun setHeld(on: Boolean) {
        TODO("[call-extras]")
    }

    fun setMuted(on: Boolean) {
        muted = on
        mic?.setEnabled(!on)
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

    /** The network came ("available") or went ("lost"). */
    fun netChanged(why: String) {
        TODO("[call-extras]")
    }

    /** Sends a call event to the peer: a Tinode note in the topic. */
    fun signal(ev: String, payload: JSONObject? = null) {
        val id = callId ?: return
        link?.send(JSONObject().put("note", JSONObject().put("topic", topic).put("what", "call").put("seq", id)
            .put("event", ev).putOpt("payload", payload))) { _, _ -> }
    }

    /** A call event from the peer. */
    fun onEvent(ev: String, p: JSONObject) {
        if (phase == Phase.ENDED) return
        when (ev) {
            "accept" -> if (!incoming && !accepted) {
                accepted = true
                deadline(CONNECT_MS) { hangup("connect-timeout") }
                peer { it.createOffer(Sdp(this, "offer"), MediaConstraints().apply {
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", (!audioOnly).toString()))
                }) }
            }
            "offer" -> pc?.let { remote(it, SessionDescription.Type.OFFER, p); it.createAnswer(Sdp(this, "answer"), MediaConstraints()) }
            "answer" -> pc?.let { remote(it, SessionDescription.Type.ANSWER, p) }
            "ice-candidate" -> {
                val c = IceCandidate(p.optString("sdpMid"), p.optInt("sdpMLineIndex"), p.optString("candidate"))
                val x = pc
                if (x != null && remoteSet) x.addIceCandidate(c) else pendingIce.add(c)
            }
            // Not connected yet, or the server's state is final: it ends. Connected without a final
            // state: a little wait for it. "orphan" (the peer dropped) is for reconnecting.
            "hang-up" -> when (CallReconn.hangupVerdict(srvState, phase == Phase.CONNECTED)) {
                "end" -> end(srvState?.let { "state-$it" } ?: "remote-hangup")
                "wait" -> deadline(WAIT_MS) { end("remote-hangup") }
            }
        }
    }

    private fun onFrame(what: String, f: JSONObject) {
        val id = callId ?: return
        if (phase == Phase.ENDED) return
        when (what) {
            "data" -> f.optJSONObject("head")?.takeIf { it.optString("replace") == ":$id" }?.let { state(it.optString("webrtc")) }
            "info" -> if (f.optString("what") == "call" && f.optInt("seq") == id) onEvent(f.optString("event"), f.optJSONObject("payload") ?: JSONObject())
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
        }
    }

    private fun remote(p: PeerConnection, type: SessionDescription.Type, payload: JSONObject) {
        p.setRemoteDescription(Sdp(this, "set"), SessionDescription(type, payload.optString("sdp")))
        remoteSet = true
        pendingIce.forEach { p.addIceCandidate(it) }
        pendingIce.clear()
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
        onChange?.invoke()
    }

    /** Runs [f] after [ms] unless the call ends or another deadline replaces it. */
    private fun deadline(ms: Long, f: () -> Unit) {
        timer?.let { main.removeCallbacks(it) }
        timer = NativeCallTask(ThunkAction { timer = null; if (phase != Phase.ENDED) f() }, 0).also { main.postDelayed(it, ms) }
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
                PeerConnection.PeerConnectionState.CONNECTED -> connected()
                PeerConnection.PeerConnectionState.FAILED -> hangup("pc-failed")
                else -> {}
            }
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) = post {
            when (val t = receiver.track()) {
                is AudioTrack -> t.addSink(CallbackAdapter(this@NativeCall))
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
        /** Busy-until published while a call runs (as long as OngoingCallService's wakelock). */
        const val BUSY_MS = 4 * 60 * 60 * 1000L
        private const val CAM_W = 1280
        private const val CAM_H = 720
        private const val CAM_FPS = 30

        /** The EGL context shared by the renderers. */
        val egl: EglBase by lazy { EglBase.create() }

        private var factory: PeerConnectionFactory? = null

        private fun factory(ctx: Context): PeerConnectionFactory = factory ?: run {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions())
            PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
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
