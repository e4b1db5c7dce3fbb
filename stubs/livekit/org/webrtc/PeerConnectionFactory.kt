// Stand-in for WebRTC as LiveKit ships it (livekit.org.webrtc): the factory of peer connections.
// There is no native engine here, so disposing it only marks it disposed.
package livekit.org.webrtc

class PeerConnectionFactory {
    @Volatile var disposed = false

    fun dispose() {
        disposed = true
    }
}
