// Stand-in for WebRTC as LiveKit ships it (livekit.org.webrtc): a media track under a LiveKit track.
package livekit.org.webrtc

class MediaStreamTrack {
    fun setEnabled(enabled: Boolean): Boolean = TODO("[group-call]")
}
