// Stand-in for WebRTC (org.webrtc): a peer connection. There is no media engine on the JVM
// (GAPS.md section 6: no media), so it does the signalling part for real: it writes and reads SDP
// text (an m-line per kind of media, ICE credentials, a DTLS fingerprint), gathers ICE candidates
// (a host candidate under an mDNS name and a relay candidate per TURN server of its configuration)
// and reports CONNECTED once it and the connection at the other end in this process hold both
// descriptions and each took a candidate of the other. Its work and its observer's calls run on one
// signalling thread, as WebRTC's do.
package org.webrtc

import java.net.InetAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class PeerConnection internal constructor(private val config: RTCConfiguration, private val observer: Observer) {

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

    private val ufrag = random(4)
    private val pwd = random(12)
    private val fingerprint = ByteArray(32).also { rnd.nextBytes(it) }.joinToString(":") { "%02X".format(it) }
    private val session = System.nanoTime() and 0xFFFFFFFFFFFFL
    private val senders = CopyOnWriteArrayList<RtpSender>()
    @Volatile private var local: SessionDescription? = null
    @Volatile private var remote: SessionDescription? = null
    /** ufrags of the candidates taken from the other end. */
    private val heard = HashSet<String>()
    @Volatile private var state = PeerConnectionState.NEW

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender = RtpSender(track, streamIds).also { senders.add(it) }

    /** Offers what it sends, and receiving what [constraints] ask for (OfferToReceiveAudio/Video). */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = later {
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
        val first = local == null
        local = sdp
        observer.onSetSuccess()
        if (first) gather()
        check()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = later {
        if (ufragOf(sdp.description) == null) return@later observer.onSetFailure("no ice-ufrag")
        val first = remote == null
        remote = sdp
        observer.onSetSuccess()
        // The tracks the other end sends arrive with its first description.
        if (first) mLines(sdp.description).filter { it.second == "sendrecv" || it.second == "sendonly" }.forEach { (kind, _) ->
            val msid = Regex("a=msid:(\\S+) (\\S+)").find(sdp.description.substringAfter("m=$kind"))?.groupValues
            val id = msid?.get(2) ?: UUID.randomUUID().toString()
            this.observer.onAddTrack(RtpReceiver(if (kind == "audio") AudioTrack(id) else VideoTrack(id)), arrayOf(MediaStream(msid?.get(1) ?: "-")))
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
        if (other?.state == PeerConnectionState.CONNECTED) other.set(PeerConnectionState.DISCONNECTED)
    }

    fun dispose() = close()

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
        if (ready() && o.ready() && o.remote?.let { ufragOf(it.description) } == ufrag) {
            set(PeerConnectionState.CONNECTED)
            o.set(PeerConnectionState.CONNECTED)
        }
    }

    private fun set(s: PeerConnectionState) {
        if (state == s || state == PeerConnectionState.CLOSED) return
        state = s
        observer.onConnectionChange(s)
    }

    init {
        later { live.add(this) }
    }

    companion object {
        private val rnd = SecureRandom()
        private val thread = Executors.newSingleThreadExecutor { Thread(it, "webrtc-signaling").apply { isDaemon = true } }
        /** Connections not closed yet; touched on the signalling thread only. */
        private val live = ArrayList<PeerConnection>()

        private fun later(work: () -> Unit) = thread.execute(work)

        private fun random(bytes: Int) = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

        private fun ufragOf(sdp: String) = Regex("a=ice-ufrag:(\\S+)").find(sdp)?.groupValues?.get(1)

        /** Kind and direction of each m-line. */
        private fun mLines(sdp: String) = sdp.split("\nm=").drop(1).map { s ->
            s.substringBefore(' ') to (Regex("a=(sendrecv|sendonly|recvonly|inactive)").find(s)?.groupValues?.get(1) ?: "sendrecv")
        }
    }
}
