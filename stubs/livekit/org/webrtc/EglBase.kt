// Stand-in for WebRTC as LiveKit ships it (livekit.org.webrtc): the EGL context holder. There is no
// GL here, so releasing it only marks it released.
package livekit.org.webrtc

class EglBase {
    @Volatile var released = false

    fun release() {
        released = true
    }
}
