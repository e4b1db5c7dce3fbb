// Stand-in for WebRTC as LiveKit ships it (livekit.org.webrtc): the EGL context holder. There is no
// GL here, so it holds nothing to free.
package livekit.org.webrtc

class EglBase {
    fun release() {}
}
