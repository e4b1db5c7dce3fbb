// Stand-in for WebRTC as LiveKit ships it (livekit.org.webrtc): a media track under a LiveKit track.
// No media flows here; the track only keeps whether it is enabled.
package livekit.org.webrtc

class MediaStreamTrack {
    @Volatile private var on = true

    fun enabled(): Boolean = on

    fun setEnabled(enabled: Boolean): Boolean {
        on = enabled
        return true
    }
}
