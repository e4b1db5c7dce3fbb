package ru.cytelio.efir.app

import android.Manifest
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

private const val SITE = "https://site.example"

/** The other party ([login] in main): its own Tinode link and a peer connection of the WebRTC stand-in. */
internal class CallPeer(login: String, val topic: String) : PeerConnection.Observer, SdpObserver {
    private val app = RuntimeEnvironment.getApplication()
    val link = TinodeLink(SITE, "tok-$login-main", listOf("$SITE/messenger-api"), app.getSharedPreferences("peer", 0), "_$login")
    val events = ArrayList<String>()
    /** The payload of each of [events]. */
    val payloads = ArrayList<JSONObject>()
    val states = ArrayList<String>()
    var seq = 0
    var subbed = false
    private val f = PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions()
        // Its microphone (the audio device module) is what the app hears of it.
        .let { PeerConnectionFactory.initialize(it); PeerConnectionFactory.builder().setAudioDeviceModule(JavaAudioDeviceModule.builder(app).createAudioDeviceModule()).createPeerConnectionFactory() }
    /** A connection of its own for each call. */
    var pc = fresh()

    private fun fresh() = f.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), this)!!
        .also { it.addTrack(f.createAudioTrack("p0", f.createAudioSource(MediaConstraints())), listOf("p")) }

    init {
        TinodeLinkTask(link, 1).run()
        link.subscribe(topic) { what, m ->
            val head = m.optJSONObject("head")
            if (what == "sub") subbed = true
            // A call of the other side (ours come with their seq in the reply).
            if (what == "data" && head != null) if (head.has("replace")) { if (head.getString("replace") == ":$seq") states.add(head.getString("webrtc")) } else if (m.getString("from") == topic) { seq = m.getInt("seq"); pc = fresh() }
            if (what != "info" || m.optString("what") != "call") return@subscribe
            val ev = m.getString("event")
            val p = m.optJSONObject("payload") ?: JSONObject()
            events.add(ev)
            payloads.add(p)
            when (ev) {
                "accept" -> pc.createOffer(this, MediaConstraints())
                "offer", "answer" -> {
                    pc.setRemoteDescription(this, SessionDescription(SessionDescription.Type.fromCanonicalForm(ev), p.getString("sdp")))
                    if (ev == "offer") pc.createAnswer(this, MediaConstraints())
                }
                "ice-candidate" -> pc.addIceCandidate(IceCandidate(p.getString("sdpMid"), p.getInt("sdpMLineIndex"), p.getString("candidate")))
            }
        }
    }

    fun call() = link.also { pc = fresh() }.publish(topic, "", JSONObject().put("webrtc", "started").put("aonly", true)) { _, p -> seq = p.getInt("seq") }

    /** Sends a call event as the app does: on the relay (unless [viaRelay] is false), then as a Tinode note, under one key. */
    fun note(ev: String, p: JSONObject? = null, viaRelay: Boolean = true) {
        val k = CallRelay.newKey()
        val data = (p ?: JSONObject()).put("k", k)
        if (viaRelay) relay("", JSONObject().put("ev", ev).put("data", data).put("k", k))
        link.send(JSONObject().put("note", JSONObject().put("topic", topic)
            .put("what", "call").put("seq", seq).put("event", ev).put("payload", data))) { _, _ -> }
    }

    private fun later(f: () -> Unit) { Handler(Looper.getMainLooper()).post(f) }

    override fun onCreateSuccess(sdp: SessionDescription) = later {
        pc.setLocalDescription(this, sdp)
        note(sdp.type.canonicalForm(), JSONObject().put("sdp", sdp.description))
    }

    override fun onIceCandidate(candidate: IceCandidate) = later {
        note("ice-candidate", JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex))
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {}
    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String) = fail(error)
    override fun onSetFailure(error: String) = fail(error)

    fun close() {
        pc.close()
        link.close()
    }

    /** Shares a screen (a video track of its own and a new offer) or stops, with the screen message. */
    fun screen(on: Boolean) {
        if (on) pc.addTrack(f.createVideoTrack("scr", f.createVideoSource(true)), listOf("p")).also { pc.createOffer(this, MediaConstraints()) }
        note("ctl", JSONObject().put("text", ScreenShareLogic.screenMsg(on, seq)))
    }

    /** Posts [body] to the server's call relay (`/call/relay` + [path]) for this call as ann's app would; the reply. */
    fun relay(path: String, body: JSONObject): JSONObject = (java.net.URL("$SITE/messenger-api/call/relay$path").openConnection() as java.net.HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write(body.put("topic", topic).put("seq", seq).put("token", link.token).toString().toByteArray()) }
        JSONObject(inputStream.readBytes().decodeToString())
    }

    companion object {
        /** The app in main as [login]: the microphone granted, Telecom placing calls. */
        fun appAs(login: String) {
            val app = RuntimeEnvironment.getApplication()
            app.getSharedPreferences("efir", 0).edit().putString("login", login).putString("authToken", "tok-$login-main").commit()
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_OWN_CALLS)
            Telecom.debugForce(app, "on")
            shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
        }
    }
}
