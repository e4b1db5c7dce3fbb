// Stand-in for WebRTC (org.webrtc): a peer connection. There is no media engine on the JVM, so it
// does the signalling part for real: it writes and reads SDP text (an m-line per kind of media, ICE
// credentials, a DTLS fingerprint), gathers ICE candidates (a host candidate under an mDNS name and
// a relay candidate per TURN server of its configuration) and reports CONNECTED once it and the
// connection at the other end in this process hold both descriptions and each took a candidate of
// the other; a cut network ([cutNetwork]) drops them, and an ICE restart (new credentials, new
// candidates) brings them back. Its work and its observer's calls run on one signalling thread, as
// WebRTC's do. With its factory's audio device module, a connected connection that sends audio has
// the module record, and the track at the other end plays it.
package org.webrtc

import java.net.InetAddress
import org.webrtc.audio.JavaAudioDeviceModule
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class PeerConnection internal constructor(private val config: RTCConfiguration, private val observer: Observer,
    private val adm: JavaAudioDeviceModule? = null) {

    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>)

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onConnectionChange(newState: PeerConnectionState)
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>)
    }

    /** ICE credentials: new ones with an ICE restart. */
    private var ufrag = random(4)
    private var pwd = random(12)
    private val fingerprint = ByteArray(32).also { rnd.nextBytes(it) }.joinToString(":") { "%02X".format(it) }
    private val session = System.nanoTime() and 0xFFFFFFFFFFFFL
    private val senders = CopyOnWriteArrayList<RtpSender>()
    @Volatile private var local: SessionDescription? = null
    @Volatile private var remote: SessionDescription? = null
    /** ufrags of the candidates taken from the other end. */
    private val heard = HashSet<String>()
    /** Ids of the other end's tracks told to the observer. */
    private val heardTracks = HashSet<String>()
    @Volatile private var state = PeerConnectionState.NEW
    /** The track that plays the other end's audio (its module's recording, once connected). */
    @Volatile private var playing: AudioTrack? = null

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender = RtpSender(track, streamIds).also { senders.add(it) }

    /** The track stops going out (once the descriptions are made again). */
    fun removeTrack(sender: RtpSender): Boolean = senders.remove(sender)

    /** One per kind of media it sends or that a description has an m-line for; they stay, as WebRTC's do. */
    val transceivers: List<RtpTransceiver> get() =
        (senders.map { if (it.track() is AudioTrack) "audio" else "video" } + listOfNotNull(local, remote).flatMap { d -> mLines(d.description).map { it.first } })
            .distinct().map { RtpTransceiver(if (it == "audio") MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO else MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) }

    /** Offers what it sends, and receiving what [constraints] ask for (OfferToReceiveAudio/Video). */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = later {
        if (constraints.mandatory.any { it.key == "IceRestart" && it.value == "true" }) renew()
        val kinds = listOf("audio", "video").filter { k -> sends(k) || constraints.mandatory.any { it.key.equals("OfferToReceive$k", true) && it.value == "true" } }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(kinds.map { it to if (sends(it)) "sendrecv" else "recvonly" }, "actpass")))
    }

    /** Answers the remote offer m-line by m-line. */
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = later {
        val offer = remote?.takeIf { it.type == SessionDescription.Type.OFFER } ?: return@later observer.onCreateFailure("no remote offer")
        val lines = mLines(offer.description).map { (kind, dir) ->
            val send = sends(kind) && dir != "sendonly" && dir != "inactive"
            val recv = dir == "sendrecv" || dir == "sendonly"
            kind to when { send && recv -> "sendrecv"; send -> "sendonly"; recv -> "recvonly"; else -> "inactive" }
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(lines, "active")))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = later {
        // Candidates are gathered for each new set of ICE credentials (the first, and after a restart).
        val fresh = local?.let { ufragOf(it.description) } != ufragOf(sdp.description)
        local = sdp
        observer.onSetSuccess()
        if (fresh) gather()
        check()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = later {
        if (ufragOf(sdp.description) == null) return@later observer.onSetFailure("no ice-ufrag")
        // An offer with new credentials is the other end's ICE restart: the answer brings new ones too.
        if (sdp.type == SessionDescription.Type.OFFER && remote?.let { ufragOf(it.description) }.let { it != null && it != ufragOf(sdp.description) }) renew()
        remote = sdp
        observer.onSetSuccess()
        // A track the other end sends arrives with the first description that names it.
        mLines(sdp.description).filter { it.second == "sendrecv" || it.second == "sendonly" }.forEach { (kind, _) ->
            val msid = Regex("a=msid:(\\S+) (\\S+)").find(sdp.description.substringAfter("m=$kind"))?.groupValues
            if (!heardTracks.add(msid?.get(2) ?: "-$kind")) return@forEach
            val id = msid?.get(2) ?: UUID.randomUUID().toString()
            this.observer.onAddTrack(RtpReceiver(if (kind == "audio") AudioTrack(id).also { playing = it } else VideoTrack(id)), arrayOf(MediaStream(msid?.get(1) ?: "-")))
        }
        check()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        later {
            Regex("ufrag (\\S+)").find(candidate.sdp)?.let { heard.add(it.groupValues[1]) }
            check()
        }
        return true
    }

    fun getLocalDescription(): SessionDescription? = local

    fun getRemoteDescription(): SessionDescription? = remote

    fun connectionState(): PeerConnectionState = state

    fun getStats(callback: RTCStatsCollectorCallback) = later {
        val now = System.currentTimeMillis() * 1000.0
        val pair = RTCStats(now, "candidate-pair", "CP-$ufrag", mapOf(
            "state" to if (state == PeerConnectionState.CONNECTED) "succeeded" else "in-progress",
            "bytesSent" to 0L, "bytesReceived" to 0L))
        callback.onStatsDelivered(RTCStatsReport(now, mapOf(pair.id to pair)))
    }

    /** Ends it; a connected other end loses it (DISCONNECTED). */
    fun close() = later {
        if (state == PeerConnectionState.CLOSED) return@later
        val other = other()
        state = PeerConnectionState.CLOSED
        live.remove(this)
        adm?.let { it.heard.clear(); it.stopRecording() }
        if (other?.state == PeerConnectionState.CONNECTED) other.set(PeerConnectionState.DISCONNECTED)
    }

    fun dispose() = close()

    private fun renew() {
        ufrag = random(4)
        pwd = random(12)
    }

    private fun sends(kind: String) = senders.any { (it.track() is AudioTrack) == (kind == "audio") }

    private fun sdp(lines: List<Pair<String, String>>, setup: String): String = buildString {
        val addr = InetAddress.getLoopbackAddress().hostAddress
        append("v=0\r\no=- $session 2 IN IP4 $addr\r\ns=-\r\nt=0 0\r\na=group:BUNDLE ${lines.indices.joinToString(" ")}\r\n")
        lines.forEachIndexed { i, (kind, dir) ->
            val (pt, codec) = if (kind == "audio") "111" to "opus/48000/2" else "96" to "VP8/90000"
            append("m=$kind 9 UDP/TLS/RTP/SAVPF $pt\r\nc=IN IP4 $addr\r\na=mid:$i\r\na=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\n")
            append("a=fingerprint:sha-256 $fingerprint\r\na=setup:$setup\r\na=$dir\r\na=rtcp-mux\r\na=rtpmap:$pt $codec\r\n")
            senders.firstOrNull { (it.track() is AudioTrack) == (kind == "audio") }?.takeIf { dir.startsWith("send") }
                ?.let { append("a=msid:${it.streamIds.firstOrNull() ?: "-"} ${it.track().id()}\r\n") }
        }
    }

    /** A host candidate, and a relay candidate on each TURN server. */
    private fun gather() {
        val host = "candidate:1 1 udp 2122260223 ${UUID.randomUUID()}.local ${49152 + rnd.nextInt(16384)} typ host"
        val relays = config.iceServers.filter { it.username.isNotEmpty() }.mapNotNull { s -> s.urls.firstOrNull { it.startsWith("turn:") } }
            .mapIndexed { i, url ->
                val hp = url.removePrefix("turn:").substringBefore('?')
                "candidate:${i + 2} 1 udp 41885439 ${hp.substringBefore(':')} ${hp.substringAfter(':', "3478")} typ relay"
            }
        (listOf(host) + relays).forEach { observer.onIceCandidate(IceCandidate("0", 0, "$it generation 0 ufrag $ufrag")) }
    }

    private fun other(): PeerConnection? {
        val u = remote?.let { ufragOf(it.description) } ?: return null
        return live.firstOrNull { it !== this && it.ufrag == u }
    }

    private fun ready() = local != null && remote?.let { ufragOf(it.description) in heard } == true

    private fun check() {
        if (state == PeerConnectionState.CLOSED) return
        if (local != null && remote != null && state == PeerConnectionState.NEW) set(PeerConnectionState.CONNECTING)
        val o = other() ?: return
        if (cut) return
        if (ready() && o.ready() && o.remote?.let { ufragOf(it.description) } == ufrag) {
            set(PeerConnectionState.CONNECTED)
            o.set(PeerConnectionState.CONNECTED)
        }
    }

    private fun set(s: PeerConnectionState) {
        if (state == s || state == PeerConnectionState.CLOSED) return
        state = s
        // Connected, the microphone records for it, and the other end plays what it records.
        if (s == PeerConnectionState.CONNECTED && sends("audio")) adm?.let { a -> a.startRecording(); other()?.playing?.let { a.heard.add(it) } }
        observer.onConnectionChange(s)
    }

    init {
        later { live.add(this) }
    }

    companion object {
        private val rnd = SecureRandom()
        private val thread = Executors.newSingleThreadScheduledExecutor { Thread(it, "webrtc-signaling").apply { isDaemon = true } }
        /** Connections not closed yet; touched on the signalling thread only. */
        private val live = ArrayList<PeerConnection>()
        /** The network between the connections is cut ([cutNetwork]). */
        private var cut = false
        /** How long a cut connection stays DISCONNECTED before it reports FAILED. */
        private const val FAIL_MS = 10_000L

        /** Cuts the network between the connections here ([on]) or mends it. Cut: the connected ones
         *  report DISCONNECTED, and FAILED after [FAIL_MS] if it is still cut; none connects. Mended:
         *  they connect again through an ICE restart (new descriptions and candidates). */
        @JvmStatic
        fun cutNetwork(on: Boolean) = later {
            cut = on
            if (!on) return@later
            live.filter { it.state == PeerConnectionState.CONNECTED }.forEach { it.set(PeerConnectionState.DISCONNECTED) }
            thread.schedule({ if (cut) live.filter { it.state == PeerConnectionState.DISCONNECTED }.forEach { it.set(PeerConnectionState.FAILED) } },
                FAIL_MS, TimeUnit.MILLISECONDS)
        }

        private fun later(work: () -> Unit) = thread.execute(work)

        private fun random(bytes: Int) = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

        private fun ufragOf(sdp: String) = Regex("a=ice-ufrag:(\\S+)").find(sdp)?.groupValues?.get(1)

        /** Kind and direction of each m-line. */
        private fun mLines(sdp: String) = sdp.split("\nm=").drop(1).map { s ->
            s.substringBefore(' ') to (Regex("a=(sendrecv|sendonly|recvonly|inactive)").find(s)?.groupValues?.get(1) ?: "sendrecv")
        }
    }
}
