// Stand-in for WebRTC as LiveKit ships it (livekit.org.webrtc): the factory of peer connections.
// There is no native engine here, so disposing it frees nothing.
package livekit.org.webrtc

class PeerConnectionFactory {
    fun dispose() {}
}
